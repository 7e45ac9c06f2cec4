// Stand-in for the treasury library: app parameters per organization, read from tmc_appparam records.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {

    /**
     * The parameter's value; false when there is no record.
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        DynamicObjectCollection params = QueryServiceHelper.query("tmc_appparam", "value", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        return !params.isEmpty() && params.get(0).getBoolean("value");
    }
}
