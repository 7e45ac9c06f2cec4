/*
 * When archive change bills are deleted, each bill's source archive is loaded by its srcbillpk and
 * srcbilltype and set to effective. All of these archives are then saved in one call.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;

public class ArchivesChangeDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // srcbillpk and srcbilltype are needed to locate each bill's source archive in process.
        List<String> selector = super.getSelector();
        selector.add("srcbillpk");
        selector.add("srcbilltype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> srcBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject changeBill : dataEntities) {
            long srcBillPk = changeBill.getLong("srcbillpk");
            String srcBillType = changeBill.getString("srcbilltype");
            // 将变更单对应的档案更新为有效
            DynamicObject srcBill = TmcDataServiceHelper.loadSingle(srcBillPk, srcBillType, "archivestatus");
            srcBill.set("archivestatus", ArchivesStatusEnum.EFFECTIVE.getValue());
            srcBillList.add(srcBill);
        }
        // 更新原单据为有效
        SaveServiceHelper.save(srcBillList.toArray(new DynamicObject[0]));
    }
}
