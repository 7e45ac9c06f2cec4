// Stand-in for the platform: flat queries over the in-memory store, run on H2.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, 0);
    }

    /**
     * Flat rows keyed by column label; top 0 or less means all rows.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        SqlEngine.Result result = DataStore.select(entity, selectFields, filters, orderBy, top);
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(entity + "#query"));
        for (Object[] values : result.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(result.labels.get(i), values[i]);
            }
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, "id", filters, null, 1).rows.isEmpty();
    }

    /**
     * algoKey is ignored in this stub; the platform uses it only as the name under which it tracks
     * the query, and the rows do not depend on it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(DataStore.selectIntoTable(entity, selectFields, filters, orderBy));
    }
}
