// Stand-in for the treasury library: finds a bill's converted target through the stored links.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBotpHelper {

    /**
     * The first stored target bill of that entity linked to the source, or null.
     */
    public static DynamicObject getTargetBill(String srcEntity, Object srcPk, String targetEntity) {
        DynamicObjectCollection links = QueryServiceHelper.query("botp_link", "tgtid", new QFilter[]{
                new QFilter("srcentity", "=", srcEntity), new QFilter("srcid", "=", srcPk), new QFilter("tgtentity", "=", targetEntity)});
        for (DynamicObject link : links) {
            DynamicObject target = BusinessDataServiceHelper.loadSingle(link.get("tgtid"), targetEntity);
            if (target != null) {
                return target;
            }
        }
        return null;
    }
}
