/*
 * Rejects unaudit of an access application once it has produced downstream data: a cooperating
 * financial institution (bd_finorginfo) whose number equals the bill's finorgnumber, or a linked
 * financial-institution archive no longer in SAVE status. The two checks are independent, so one
 * record can receive both errors.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：准入申请单反审核校验器
 */
public class AccessApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finorgnumber");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedData : dataEntity){
            DynamicObject entity = extendedData.getDataEntity();
            //校验是否已生成过金融机构
            String finOrgNumber = entity.getString("finorgnumber");
            // A blank number means no institution was generated, so the existence query is
            // skipped.
            if (EmptyUtil.isNotBlank(finOrgNumber)) {
                boolean exists = TmcDataServiceHelper.exists("bd_finorginfo", new QFilter("number", "=", finOrgNumber).toArray());
                if (exists) {
                    addErrorMessage(extendedData, ResManager.loadKDString("反审核失败，当前准入申请已生成合作金融机构（编码：%s），需先删除再反审核。",
                            "AccessApplyUnAuditValidator_0", "tmc-tmbrm-business", new Object[]{finOrgNumber}));
                }
            }
            //校验是否已生成金融机构档案
            DynamicObject archivesBill = TmcBotpHelper.getTargetBill(entity.getDataEntityType().getName(), entity.getPkValue(), "tmbrm_finorg_archives");
            if (EmptyUtil.isNoEmpty(archivesBill)) {
                String archivesStatus = archivesBill.getString("billstatus");
                // An archive still in SAVE status does not block unaudit; any other status does,
                // and the message quotes the archive's bill number.
                if (!BillStatusEnum.SAVE.getValue().equals(archivesStatus)) {
                    String archivesNo = archivesBill.getString("billno");
                    addErrorMessage(extendedData, ResManager.loadKDString("反审核失败，当前准入申请已生成金融机构档案且非暂存状态（档案编号：%s），不能反审核。",
                            "AccessApplyUnAuditValidator_1", "tmc-tmbrm-business", new Object[]{archivesNo}));
                }
            }
        }
    }
}
