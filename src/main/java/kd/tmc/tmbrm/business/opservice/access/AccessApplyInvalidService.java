/*
 * Voids access applications. Every bill gets invalidstatus "1", and the whole batch is saved. Each
 * bill's downstream tmbrm_finorg_archives bill is found through the bill relationship. Those
 * archive bills still in the saved status are then deleted in a single call. Archive bills in any
 * other status are left as they are.
 */
package kd.tmc.tmbrm.business.opservice.access;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 金融机构准入申请单作废
 */
public class AccessApplyInvalidService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("invalidstatus");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collects the ids of archive bills to delete. Its capacity matches the batch because each
        // application yields at most one id.
        List<Long> delIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject accessApply : dataEntities) {
            accessApply.set("invalidstatus", "1");

            // Looks up the downstream archive bill by the application's entity name and primary
            // key; only one returned bill per application is considered.
            DynamicObject archivesBill = TmcBotpHelper.getTargetBill(accessApply.getDataEntityType().getName(), accessApply.getPkValue(), "tmbrm_finorg_archives");
            if (EmptyUtil.isNoEmpty(archivesBill)) {
                String archivesStatus = archivesBill.getString("billstatus");
                // Only archive bills still in the saved status are removed.
                if (BillStatusEnum.SAVE.getValue().equals(archivesStatus)) {
                    delIds.add(archivesBill.getLong("id"));
                }
            }
        }
        // The invalid flags of the whole batch are saved before the collected archive bills are
        // deleted.
        TmcDataServiceHelper.save(dataEntities);

        DeleteServiceHelper.delete("tmbrm_finorg_archives", new QFilter[]{new QFilter("id","in",delIds)});
    }


}
