/*
 * Reverses a task audit: each task goes back to UNSETTLE and its actual finish date is cleared,
 * and then the evaluation reports for the batch's task ids are deleted through EvalReportService.
 * Only the entities passed in are changed; there is no explicit save here.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.mservice.eval.IEvalReportService;
import kd.tmc.tmbrm.mservice.eval.impl.EvalReportService;

/**
 * 评估任务反审核
 * 
 *
 */
public class EvaluationTaskUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("evaluatestatus");
        selectors.add("actualfindate");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        IEvalReportService service = new EvalReportService();
        List<Long> taskIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("evaluatestatus", EvaluationTaskStatusEnum.UNSETTLE.getValue());
            // Clearing actualfindate undoes the date that the audit service sets when a task is
            // audited.
            dataEntity.set("actualfindate", null);
            taskIds.add(dataEntity.getLong("id"));
        }
        // One delete call covers every task id in the batch, made after all status resets.
        service.deleteEvalReport(taskIds);
    }

}
