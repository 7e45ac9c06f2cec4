/*
 * Validates submission of an access application: a record whose financial-institution type is the
 * bank type must have a bank category selected, and the two helper validators' survey and
 * evaluation checks are applied only to records that have entersurvey or enteraccesseval set.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：准入申请单提交校验器
 */
public class AccessApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Used only as helpers: their selectors are merged into this one and their getErrorMessage
     * results are re-added as this validator's messages.
     */
    private ServeyInfoSaveValidator surveyValidator = new ServeyInfoSaveValidator();
    private AccessInfoSaveValidator evaluateValidator = new AccessInfoSaveValidator();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accesstype");
        selector.add("finorgtype");
        selector.add("banksetting");
        selector.add("entersurvey");
        selector.add("enteraccesseval");
        selector.addAll(surveyValidator.getSelector());
        selector.addAll(evaluateValidator.getSelector());
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedData : dataEntity){
            DynamicObject entity = extendedData.getDataEntity();
            DynamicObject finOrgType = entity.getDynamicObject("finorgtype");
            // A missing type becomes an empty number, so the record is not treated as a bank and
            // needs no bank category.
            String number = EmptyUtil.isNoEmpty(finOrgType) ? finOrgType.getString("number") : "";
            boolean isBank = FinOrgTypeEnum.BANK.getNumber().equals(number);
            if (isBank && EmptyUtil.isEmpty(entity.getDynamicObject("banksetting"))) {
                addMessage(extendedData, ResManager.loadKDString("请选择银行类别。", "AccessApplySubmitValidator_0", "tmc-tmbrm-business", new Object[]{}));
            }
        }
        // Each returned tuple pairs a record with its message text, which is added through this
        // validator.
        surveyValidator.getErrorMessage(Arrays.stream(dataEntity).filter(t -> t.getDataEntity().getBoolean("entersurvey")).toArray(ExtendedDataEntity[]::new))
                .forEach(t -> addMessage(t.item1, t.item2));
        // Filtered by enteraccesseval; a record with both flags set can collect messages from both
        // helpers.
        evaluateValidator.getErrorMessage(Arrays.stream(dataEntity).filter(t -> t.getDataEntity().getBoolean("enteraccesseval")).toArray(ExtendedDataEntity[]::new))
                .forEach(t -> addMessage(t.item1, t.item2));
    }
}
