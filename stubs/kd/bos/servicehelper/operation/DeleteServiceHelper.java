// Stand-in for the platform: deletes from the in-memory store what the filters match.
package kd.bos.servicehelper.operation;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, DataStore.select(entity, "id", filters, null, 0).rows.stream()
                .map(row -> row[0]).collect(Collectors.toList()));
    }
}
