/*
 * Terminates an evaluation, starting from either a report or a schedule. For each record it
 * resolves the other of the pair through their link, loads every task of the schedule, and then
 * marks the schedule, the tasks and the report as terminated. The current user, the current time
 * and the termination opinion are stamped on each. The schedule, the tasks and the report are
 * saved separately, in that order.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScheduleStatusEnum;

public class EvalTerminateService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("endopinion");
        selector.add("billtype");
        selector.add("billid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject terminate : dataEntities) {

            // billtype picks how billid is read: "report" means it is a report id, and any other
            // value, null included, treats it as a schedule id.
            String billType = terminate.getString("billtype");
            Long billId = terminate.getLong("billid");
            String terminateText = terminate.getString("endopinion");

            DynamicObject report;
            DynamicObject schedule;
            if ("report".equals(billType)) {
                report = TmcDataServiceHelper.loadSingle(billId, "tmbrm_eval_report",
                        "terminator,endtime,endopinion,evalschedule,reportstatus");
                // When starting from a report, the report must reference a schedule, because the
                // schedule's primary key is taken from that reference.
                schedule = TmcDataServiceHelper.loadSingle(report.getDynamicObject("evalschedule").getPkValue(),
                        "tmbrm_eval_schedule", "terminator,endtime,endopinion,schstatus");
            } else {
                schedule = TmcDataServiceHelper.loadSingle(billId, "tmbrm_eval_schedule",
                        "terminator,endtime,endopinion,schstatus");
                // When starting from a schedule, the report is found by filtering on the schedule
                // id instead, so there may be no report; updateReport checks for that.
                report = TmcDataServiceHelper.loadSingle("tmbrm_eval_report",
                        "terminator,endtime,endopinion,evalschedule,reportstatus",
                        new QFilter[] { new QFilter("evalschedule.id", "=", schedule.getPkValue()) });
            }
            DynamicObject[] tasks = TmcDataServiceHelper.load("tmbrm_evalute_task",
                    "terminator,endtime,terminatetext,evaluatestatus",
                    new QFilter[] { new QFilter("schedule.id", "=", schedule.getPkValue()) });

            // The schedule must exist, because updateSchedule has no empty check, whereas tasks
            // and report are each checked before they are updated.
            updateSchedule(schedule, terminateText);
            updateTasks(tasks, terminateText);
            updateReport(report, terminateText);
        }
    }

    private void updateReport(DynamicObject report, String terminateText) {

        // This skips the update when no report was found, which can happen when termination starts
        // from a schedule.
        if (EmptyUtil.isNoEmpty(report)) {
            report.set("terminator", RequestContext.get().getCurrUserId());
            report.set("endtime", new Date());
            report.set("endopinion", terminateText);
            report.set("reportstatus", EvalReportStatusEnum.TERMINATED.getValue());

            SaveServiceHelper.save(new DynamicObject[] { report });
        }
    }

    private void updateTasks(DynamicObject[] tasks, String terminateText) {

        // An empty task array means nothing is updated and no save is made.
        if (EmptyUtil.isNoEmpty(tasks)) {

            for (DynamicObject task : tasks) {
                task.set("terminator", RequestContext.get().getCurrUserId());
                // new Date() is taken for each object, so the schedule, each task and the report
                // can carry slightly different end times.
                task.set("endtime", new Date());
                task.set("terminatetext", terminateText);
                task.set("evaluatestatus", EvaluationTaskStatusEnum.TERMINATED.getValue());
            }
            SaveServiceHelper.save(tasks);
        }
    }

    private void updateSchedule(DynamicObject schedule, String terminateText) {
        schedule.set("terminator", RequestContext.get().getCurrUserId());
        schedule.set("endtime", new Date());
        schedule.set("endopinion", terminateText);
        schedule.set("schstatus", ScheduleStatusEnum.TERMINATED.getValue());
        SaveServiceHelper.save(new DynamicObject[] { schedule });
    }
}
