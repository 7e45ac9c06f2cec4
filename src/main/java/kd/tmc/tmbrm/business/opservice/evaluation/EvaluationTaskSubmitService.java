/*
 * Submits evaluation tasks by setting each one's status to COMMITTED and stamping the current user
 * as evaluator, on the entities passed in only. Both fields are added to the selector so they are
 * loaded.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;

/**
 * 评估任务提交
 * 
 *
 */
public class EvaluationTaskSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("evaluatestatus");
        selectors.add("evaluator");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Arrays.stream(dataEntities).forEach(t -> {
            t.set("evaluatestatus", EvaluationTaskStatusEnum.COMMITTED.getValue());
            // The evaluator is overwritten with the submitting user, even if another user saved
            // the task earlier.
            t.set("evaluator", RequestContext.get().getCurrUserId());
        });
    }

}
