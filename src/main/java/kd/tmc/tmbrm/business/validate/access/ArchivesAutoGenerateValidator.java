/*
 * When an access application's financial-institution type is the bank type and the company's TMBRM
 * parameter autogenrecord is on, requires at least one code rule for the financial-institution
 * archive entity if no archive yet exists for the application's bank setting, since an archive
 * would then be generated. Non-bank records, companies with the parameter off, and banks that
 * already have an archive pass without further checks.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：档案自动生成校验器
 */
public class ArchivesAutoGenerateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("accesstype");
        selector.add("finorgtype");
        selector.add("company");
        selector.add("banksetting");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accessApply = dataEntity.getDataEntity();
            DynamicObject finOrgType = accessApply.getDynamicObject("finorgtype");
            // A missing type gives an empty number, so the record is not a bank and is skipped.
            String number = EmptyUtil.isNoEmpty(finOrgType) ? finOrgType.getString("number") : "";
            boolean isBank = FinOrgTypeEnum.BANK.getNumber().equals(number);
            //当类型为银行时校验参数是否开启
            if (isBank) {
                // The parameter is read per company, so applications of different companies can be
                // treated differently.
                boolean autoGenRecord = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TMBRM.getId(), accessApply.getDynamicObject("company").getLong("id"),"autogenrecord");
                if (autoGenRecord) {
                    //校验是否存在金融机构档案
                    DynamicObject bankSetting = accessApply.getDynamicObject("banksetting");
                    // Any archive whose finorg id equals the selected bank setting's id is enough
                    // to skip the code-rule check.
                    boolean existArchives = TmcDataServiceHelper.exists("tmbrm_finorg_archives", new QFilter[]{new QFilter("finorg.id", "=", bankSetting.getLong("id"))});
                    if (!existArchives) {
                        // Every code rule configured for the archive entity is fetched; an empty
                        // list produces the error, while one or more rules let the record pass.
                        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
                        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity("tmbrm_finorg_archives");
                        if (EmptyUtil.isEmpty(codeRuleList)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("审核失败。系统参数开启了“准入后自动生成金融机构档案”，请先配置金融机构档案的编码规则，否则无法生成金融机构档案。",
                                    "ArchivesAutoGenerateValidator_1", "tmc-tmbrm-business", new Object[]{}));
                        }
                    }
                }
            }
        }
    }
}
