/*
 * Reverses a schedule audit by setting each schedule's status back to UNSTARTED on the entities
 * passed in; there is no explicit save here, and schstatus is added to the selector so it is
 * loaded.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.ScheduleStatusEnum;

/**
 * 评估计划反审核
 *
 */
public class EvalScheduleUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject evalSchedule : dataEntities) {
            // Every schedule is reset the same way, whatever status it held before.
            evalSchedule.set("schstatus", ScheduleStatusEnum.UNSTARTED.getValue());
        }
    }
}
