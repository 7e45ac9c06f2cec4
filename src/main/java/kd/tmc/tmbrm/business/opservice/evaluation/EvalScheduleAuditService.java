/*
 * Audits evaluation schedules by setting each one's status to TOASSIGNED on the entities passed
 * in; there is no explicit save here, and getSelector adds schstatus so that field is loaded.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.ScheduleStatusEnum;

/**
 * 评估计划审核
 *
 */
public class EvalScheduleAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject evalSchedule : dataEntities) {
            // Every schedule in the batch gets the same status, whatever status it had before.
            evalSchedule.set("schstatus", ScheduleStatusEnum.TOASSIGNED.getValue());
        }
    }
}
