// Stand-in for the treasury library: change history of bills, kept as records of the history entity.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BillChangeHistoryHelper {

    /**
     * Deletes the source bill's newest history record.
     */
    public static void genDelChangeHistory(long srcBillPk, String srcBillType, String tableName, String historyEntity) {
        DynamicObjectCollection newest = QueryServiceHelper.query(historyEntity, "id", new QFilter[]{
                new QFilter("srcbillpk", "=", srcBillPk), new QFilter("srcbilltype", "=", srcBillType)}, "modifytime desc", 1);
        if (!newest.isEmpty()) {
            DeleteServiceHelper.delete(historyEntity, new QFilter("id", "=", newest.get(0).get("id")).toArray());
        }
    }
}
