/*
 * Audits evaluation tasks: each task is set to AUDIT and given today as its actual finish date,
 * and the ids of the whole batch are then passed to EvalReportService to generate evaluation
 * reports. The status changes are made only on the entities passed in; no save is called here.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.mservice.eval.IEvalReportService;
import kd.tmc.tmbrm.mservice.eval.impl.EvalReportService;

/**
 * 评估任务审核
 * 
 *
 */
public class EvaluationTaskAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("evaluatestatus");
        selectors.add("auditdate");
        selectors.add("actualfindate");

        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        IEvalReportService service = new EvalReportService();
        // The list is sized to the batch and receives one id per task, in input order.
        List<Long> taskIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("evaluatestatus", EvaluationTaskStatusEnum.AUDIT.getValue());
            // The actual finish date is set to the moment of audit; the un-audit service clears it
            // again.
            dataEntity.set("actualfindate", new Date());
            taskIds.add(dataEntity.getLong("id"));
        }
        // Reports are generated once for the whole batch, after every task has had its status set.
        service.genEvalReport(taskIds);
    }

}
