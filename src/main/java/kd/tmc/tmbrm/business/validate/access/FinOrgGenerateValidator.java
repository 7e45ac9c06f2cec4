/*
 * Checks that an access application may generate a cooperating financial institution: it must be
 * audited, must not have isgenfinorg set, and its access type's business type must be the BRANCH
 * or OTHER value of AccessBusiTypeEnum; separately, a code rule must exist for bd_finorginfo. Each
 * record gets at most one message from each of the two checks.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.AccessBusiTypeEnum;

/**
 * @Description：合作金融机构生成校验器
 */
public class FinOrgGenerateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("accesstype");
        selector.add("isgenfinorg");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accessApply = dataEntity.getDataEntity();
            String billStatus = accessApply.getString("billstatus");
            DynamicObject accessType = accessApply.getDynamicObject("accesstype");
            // With no access type the business type stays empty, matching neither allowed value,
            // so the record gets the error.
            String bussinessType = "";
            if (EmptyUtil.isNoEmpty(accessType)) {
                bussinessType = accessType.getString("businesstype");
            }
            boolean isGenFinOrg = accessApply.getBoolean("isgenfinorg");
            // Since && binds tighter than ||, this reads as not audited, or already generated, or
            // business type neither BRANCH nor OTHER; e.g. an audited, not yet generated record of
            // type BRANCH makes all three false and passes.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || isGenFinOrg ||
                    (!AccessBusiTypeEnum.BRANCH.getValue().equals(bussinessType)) && !AccessBusiTypeEnum.OTHER.getValue().equals(bussinessType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有审核通过，且准入类型为“银行分支行准入”或“非银行金融机构准入”，且未生成合作金融机构的记录允许操作。", "FinOrgGenerateValidator_0", "tmc-tmbrm-business", new Object[]{}));
            }
            // Runs for every record regardless of the first check and queries the code rules again
            // each time; an empty list adds a second, separate error.
            CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
            List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity("bd_finorginfo");
            if (EmptyUtil.isEmpty(codeRuleList)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("生成合作金融机构操作失败，请先配置合作金融机构的编码规则。", "FinOrgGenerateValidator_1", "tmc-tmbrm-business", new Object[]{}));
            }
        }
    }
}
