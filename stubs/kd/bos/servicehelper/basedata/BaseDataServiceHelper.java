// Stand-in for the platform: the base data an organization may use, here the records it created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return new QFilter("createorg", "in", orgIds);
    }
}
