// Stand-in for the treasury library: the organizations of an org view, from bos_org_structure records.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAllOrgIdsByViewId(Long viewId) {
        return QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{new QFilter("view", "=", viewId)})
                .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
