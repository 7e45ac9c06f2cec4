/*
 * Handles the audit of financial-institution access applications. getSelector loads the header
 * fields and contact columns onto each bill. After the base afterProcess runs, every bill whose
 * institution type number matches the bank type is checked against its company's autogenrecord
 * parameter in the TMBRM app. When that parameter is on and no tmbrm_finorg_archives record points
 * at the bill's banksetting id, the genarchives operation runs on that bill. Bills are handled one
 * at a time in array order.
 */
package kd.tmc.tmbrm.business.opservice.access;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 金融机构准入申请单审核
 */
public class AccessApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the base selector list; afterProcess reads finorgtype, company and banksetting
        // from these loaded properties.
        List<String> selectors = super.getSelector();
        selectors.add("billstatus");
        selectors.add("accesstype");
        selectors.add("isgenfinorg");
        selectors.add("company");
        selectors.add("billno");
        selectors.add("applydate");
        selectors.add("finorgtype");
        selectors.add("bebank");
        selectors.add("finorgname");
        selectors.add("bankshortname");
        selectors.add("banksetting");
        selectors.add("parent");
        selectors.add("creditcode");
        selectors.add("authcode");
        selectors.add("unioncode");
        selectors.add("swiftcode");
        selectors.add("country");
        selectors.add("province");
        selectors.add("city");
        selectors.add("orgcomment");
        selectors.add("address");
        selectors.add("contactentry.contactname");
        selectors.add("contactentry.phone");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The base post-processing runs before any per-bill archive check.
        super.afterProcess(dataEntities);
        
        for (DynamicObject accessApply : dataEntities) {
            // 银行机构类型才生成档案
            DynamicObject finOrgType = accessApply.getDynamicObject("finorgtype");
            // With no institution type set, an empty number is used, so the comparison below runs
            // without dereferencing null.
            String number = EmptyUtil.isNoEmpty(finOrgType) ? finOrgType.getString("number") : "";
            // The comparison calls equals on the enum's number, so a null number here would still
            // not throw.
            boolean isBank = FinOrgTypeEnum.BANK.getNumber().equals(number);
            if (isBank) {
                // 根据参数设置判断审核时是否生成档案
                boolean autoGenRecord = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TMBRM.getId(),
                        accessApply.getDynamicObject("company").getLong("id"), "autogenrecord");
                // The parameter is read separately for each bill, using that bill's company id, so
                // bills from different companies can behave differently in one batch.
                if (autoGenRecord) {
                    DynamicObject bankSetting = accessApply.getDynamicObject("banksetting");
                    // The lookup matches archives by finorg.id equal to the bank setting id, so a
                    // bank that already has an archive record does not get another one.
                    boolean existArchives = TmcDataServiceHelper.exists("tmbrm_finorg_archives", new QFilter[]{new QFilter("finorg.id", "=", bankSetting.getLong("id"))});
                    if (!existArchives) {
                        // The operation runs on a one-element array with a new option, so each
                        // qualifying bill is processed by its own call.
                        TmcOperateServiceHelper.execOperate("genarchives", "tmbrm_access_apply", new DynamicObject[]{accessApply}, OperateOption.create());
                    }
                }
            }
        }
    }
}
