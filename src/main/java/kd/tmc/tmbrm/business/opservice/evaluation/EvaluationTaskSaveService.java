/*
 * On save, stamps the current user as evaluator on every task in the batch, overwriting any
 * evaluator already set; the selector adds evaluator so the field is loaded.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 评估任务保存
 * 
 *
 */
public class EvaluationTaskSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("evaluator");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject object : dataEntities) {
            object.set("evaluator", RequestContext.get().getCurrUserId());
        }
    }

}
