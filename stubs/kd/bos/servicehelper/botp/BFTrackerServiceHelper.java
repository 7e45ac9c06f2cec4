// Stand-in for the platform: the bills converted from given source bills, from the stored links.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /**
     * Target ids grouped by target entity.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "tgtentity,tgtid", new QFilter[]{
                new QFilter("srcentity", "=", srcEntity), new QFilter("srcid", "in", srcIds)})) {
            targets.computeIfAbsent(link.getString("tgtentity"), k -> new HashSet<>()).add(link.getLong("tgtid"));
        }
        return targets;
    }
}
