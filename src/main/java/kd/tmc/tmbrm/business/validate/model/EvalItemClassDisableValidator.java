/*
 * Blocks disabling an evaluation item category while any enabled evaluation item still points to
 * it. For each entity being disabled, validate queries tmbrm_evaluationitem by the category's
 * primary key and the enable flag. It records an error on that entity if the query returns
 * anything. getSelector adds itemclassify to the inherited field list.
 */
package kd.tmc.tmbrm.business.validate.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 评价项目分类禁用校验
 */
public class EvalItemClassDisableValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("itemclassify");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject evalItemClass = dataEntity.getDataEntity();
            // 禁用逻辑：查询对应分类下启用的评价项目，存在则不能禁用
            QFilter qFilter = new QFilter("itemclassify", QCP.equals, evalItemClass.getPkValue());
            qFilter.and("enable", QCP.equals, '1');

            // Only id and number are loaded because the result is used just to test whether it is
            // empty. One query runs for each entity in the batch.
            Map<Object, DynamicObject> evaluationItems = BusinessDataServiceHelper.loadFromCache("tmbrm_evaluationitem", "id,number", qFilter.toArray());
            if (!ObjectUtils.isEmpty(evaluationItems)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("有启用的评价项目，不能禁用。",
                        "EvalItemClassDisableValidator_0", "tmc-tmbrm-business"));
            }
        }
    }
}
