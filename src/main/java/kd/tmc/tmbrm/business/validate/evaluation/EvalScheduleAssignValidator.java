/*
 * Blocks assigning an evaluation schedule when no enabled code rule exists for the evaluation task
 * object, since the message says tasks cannot be generated without one.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class EvalScheduleAssignValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("id");
        return selectors;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The filter does not depend on the entity, so each pass gets the same result, and
            // either every entity gets the error or none does.
            DynamicObject codeRule = BusinessDataServiceHelper.loadSingleFromCache("bos_coderule", "bizobjectid", 
                new QFilter[] {new QFilter("bizobjectid", "=", "tmbrm_evalute_task").and("enable", "=", "1")});
            if (codeRule == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("下达失败，无法生成评价任务，请先配置评价任务的编码规则。", 
                        "EvalScheduleAssignValidator_0", "tmc-tmbrm-business", new Object[0]));
            }
        }
    }
}
