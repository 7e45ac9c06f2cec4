/*
 * Stops an archive change bill from being unaudited unless it is the most recently modified change
 * bill created from the same source bill, matched on srcbillpk and srcbilltype. For each bill it
 * runs one query on tmbrm_archives_chg sorted by modifytime descending and limited to one row,
 * then compares that row's id with the bill's own primary key.
 */
package kd.tmc.tmbrm.business.validate.archives;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 档案变更单反审核时的校验器
 */
public class ArchivesChangeUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("srcbillpk");
        selector.add("srcbilltype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 当前单据
            DynamicObject changeBill = dataEntity.getDataEntity();
            // 获取来源单据 id
            long srcBillPk = changeBill.getLong("srcbillpk");
            String srcBillType = changeBill.getString("srcbilltype");
            // 查找已生成的变更单中最新修改时间的一张
            QFilter filter = new QFilter("srcbillpk", "=", String.valueOf(srcBillPk));
            filter.and("srcbilltype", "=", srcBillType);
            // Descending sort with a limit of 1 returns only the newest change bill for this
            // source.
            DynamicObjectCollection changeHistoryBills = QueryServiceHelper.query(
                    "tmbrm_archives_chg",
                    "id",
                    new QFilter[]{filter},
                    "modifytime desc",
                    1
            );
            // 第一张为最新修改的单据
            if (EmptyUtil.isNoEmpty(changeHistoryBills)
                    && !changeHistoryBills.get(0).get("id").equals(changeBill.getPkValue()))
                addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，只有单据状态为“已审核”的最新的档案变更单才能操作反审核。",
                        "ArchivesChangeUnAuditValidator_00",
                        "tmc-tmbrm-business"));
        }
    }
}
