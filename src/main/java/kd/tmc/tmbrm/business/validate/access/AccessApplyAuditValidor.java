/*
 * Blocks audit of an access application when its access type calls for a survey or an access
 * evaluation whose company parameter for applicant entry is off, and no workflow for the
 * access-application bill is enabled to collect that information instead. Records without an
 * access type pass unchecked.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：准入申请单审核校验器
 */
public class AccessApplyAuditValidor extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accesstype");
        selector.add("entersurvey");
        selector.add("enteraccesseval");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException{
        for(ExtendedDataEntity extendedData : dataEntity){
            DynamicObject entity = extendedData.getDataEntity();
            DynamicObject accessType = entity.getDynamicObject("accesstype");
            if (EmptyUtil.isEmpty(accessType)) {
                continue;
            }
            DynamicObject company = entity.getDynamicObject("company");
            boolean enterSurvey = accessType.getBoolean("survey");
            boolean enterAccessEval = accessType.getBoolean("access");
            boolean enterSurveyParam = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TMBRM.getId(), company.getLong("id"), "entersurveyinfo");
            boolean enterAccessEvalParam = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.TMBRM.getId(), company.getLong("id"), "enteraccessevalinfo");
            // The workflow check is needed only when a required step lacks its parameter, e.g.
            // survey=true with entersurveyinfo=false; if each required step has its parameter on,
            // or no step is required, the record passes.
            if ((enterSurvey && !enterSurveyParam) || (enterAccessEval && !enterAccessEvalParam)) {
                QFilter filter = new QFilter("entrabill", "=", "tmbrm_access_apply");
                // Fetches every process definition whose entry bill is the access application,
                // reading only its enable value.
                DynamicObjectCollection workFlows = QueryServiceHelper.query("wf_processdefinition", "enable", new QFilter[]{filter});
                // allMatch is true on an empty stream, so having no process definition at all
                // counts as all disabled and yields the error; one definition with any value other
                // than "disable" lets the record pass.
                boolean allUnEnable = workFlows.stream().allMatch(t -> "disable".equals(t.getString("enable")));
                if (allUnEnable) {
                    addErrorMessage(extendedData, ResManager.loadKDString("审核失败。当前准入申请需调研考察/准入评价，但却未填写调研考察信息/准入评价信息。注意：如果没有开启“申请人录入调研考察信息/准入评价信息”参数，需启用工作流，由专员在流程节点中进行相关信息的录入。",
                            "AccessApplyAuditValidor_0", "tmc-tmbrm-business", new Object[]{}));
                }
            }
        }

    }
}
