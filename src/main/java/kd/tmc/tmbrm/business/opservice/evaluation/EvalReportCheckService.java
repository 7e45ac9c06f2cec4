/*
 * Records the result of checking an evaluation report, for each check record in the batch. process
 * loads the report named by reportid and then updates three things in order: the report, the
 * report's schedule and that schedule's tasks. Each of these is saved as soon as it is updated.
 * The ispass flag chooses between an approved and a rejected outcome. On approval every task of
 * the schedule is ratified. On rejection only the tasks named in the check's entry rows are sent
 * back, and afterProcess then sends one message for each of those entry rows.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScheduleStatusEnum;
import kd.tmc.tmbrm.common.helper.MessageSendHelper;

/**
 * 评估检查审核服务
 */
public class EvalReportCheckService extends AbstractTmcBizOppService {

    /**
     * Besides the header fields, this loads the entry rows; their taskid and rejectopinion values
     * drive the rejection path and the messages sent in afterProcess.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ispass");
        selector.add("reportid");
        selector.add("checkopinion");
        selector.add("entryentity");
        selector.add("entryentity.eval_task");
        selector.add("entryentity.evalorg");
        selector.add("entryentity.taskid");
        selector.add("entryentity.orgid");
        selector.add("entryentity.rejectopinion");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject check : dataEntities) {
            boolean isPass = check.getBoolean("ispass");
            Long reportId = check.getLong("reportid");
            // Only the listed report fields are loaded: evalschedule is needed to find the
            // schedule, and the rest are the fields that updateReport overwrites.
            DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "tmbrm_eval_report",
                    "evalschedule,reportstatus,checker,checkopinion,checktime");
            if (isPass) {
                doPassExecute(check, report);
            } else {
                doNotPassExecute(check, report);
            }
        }
    }

    /**
     * This runs after process, so messages go out only once the report, schedule and task updates
     * have been made and saved; approved checks send nothing.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // 未通过时发送驳回消息
        for (DynamicObject check : dataEntities) {
            boolean isPass = check.getBoolean("ispass");
            if (isPass) {
                continue;
            }
            sendMessage(check);
        }
    }

    /** 检查通过 */
    private void doPassExecute(DynamicObject check, DynamicObject report) {
        // The order is report, then schedule, then tasks, and each step saves its own objects, so
        // a failure partway leaves the earlier steps saved.
        updateReport(report, check, true);
        // This assumes the loaded report references a schedule; a report with no schedule has
        // nothing to read the id from here.
        Long scheduleId = report.getDynamicObject("evalschedule").getLong("id");
        updateSchedule(scheduleId, true);
        DynamicObject[] tasks = getTasks(scheduleId, check, true);
        updateTask(tasks, check, true);
    }

    /** 检查不通过 */
    private void doNotPassExecute(DynamicObject check, DynamicObject report) {
        // This mirrors doPassExecute with the flag set to false, so the same three updates run in
        // the same order.
        updateReport(report, check, false);
        Long scheduleId = report.getDynamicObject("evalschedule").getLong("id");
        updateSchedule(scheduleId, false);
        DynamicObject[] tasks = getTasks(scheduleId, check, false);
        updateTask(tasks, check, false);
    }

    private void sendMessage(DynamicObject check) {
        DynamicObjectCollection entrys = check.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            // There is one call per entry row, so two rows that carry the same task id produce two
            // messages for that task.
            MessageSendHelper.sendMessage(entry.getLong("taskid"));
        }
    }

    /**
     * 更新报告
     */
    private void updateReport(DynamicObject report, DynamicObject check, boolean pass) {
        report.set("reportstatus",
                pass ? EvalReportStatusEnum.CHECKED.getValue() : EvalReportStatusEnum.REJECT.getValue());
        // The checker is taken from the current request context, so it is the user running the
        // operation.
        report.set("checker", RequestContext.get().getCurrUserId());
        if (pass) {
            report.set("checkopinion", check.getString("checkopinion"));
        } else {
            // On rejection the report's opinion is built from each row's rejection text followed
            // by ";". For example, rows "A" and "B" give "A;B;", including the trailing separator.
            DynamicObjectCollection checkEntrys = check.getDynamicObjectCollection("entryentity");
            StringBuilder opinions = new StringBuilder();
            for (DynamicObject entry : checkEntrys) {
                opinions.append(entry.getString("rejectopinion")).append(";");
            }
            report.set("checkopinion", opinions.toString());
        }
        report.set("checktime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { report });
    }

    /**
     * 更新计划
     */
    private void updateSchedule(Long scheduleId, boolean pass) {
        // On approval the schedule moves to CHECKED; on rejection it goes back to TOEVALUATED so
        // that it can be evaluated again.
        DynamicObject schedule = TmcDataServiceHelper.loadSingle(scheduleId, "tmbrm_eval_schedule", "schstatus");
        schedule.set("schstatus",
                pass ? ScheduleStatusEnum.CHECKED.getValue() : ScheduleStatusEnum.TOEVALUATED.getValue());
        SaveServiceHelper.save(new DynamicObject[] { schedule });
    }

    /**
     * 获取任务
     */
    private DynamicObject[] getTasks(Long scheduleId, DynamicObject check, boolean pass) {
        // This loads every task whose schedule equals scheduleId; the approval path uses all of
        // them unchanged.
        DynamicObject[] tasks = TmcDataServiceHelper.load("tmbrm_evalute_task",
                "evaluator,billstatus,evaluatestatus,ratifyuser,ratifytext,",
                new QFilter[] { new QFilter("schedule", "=", scheduleId) });

        DynamicObjectCollection checkEntrys = check.getDynamicObjectCollection("entryentity");
        if (!pass) {
            // On rejection only the tasks named in the entry rows are kept. For example, if the
            // schedule has tasks 1, 2 and 3 and the rows name only 2, just task 2 is returned and
            // tasks 1 and 3 are left as they were.
            Set<Long> noPassTaskIds = checkEntrys.stream().map(o -> o.getLong("taskid")).collect(Collectors.toSet());
            tasks = Arrays.stream(tasks).filter(o -> noPassTaskIds.contains(o.getLong("id")))
                    .toArray(DynamicObject[]::new);
        }
        return tasks;
    }

    /**
     * 更新任务
     */
    private void updateTask(DynamicObject[] tasks, DynamicObject check, boolean pass) {
        for (DynamicObject task : tasks) {
            if (!pass) {
                DynamicObjectCollection checkEntrys = check.getDynamicObjectCollection("entryentity");
                // findFirst().get() cannot come up empty here, because on rejection getTasks
                // returned only tasks whose id appears among the entry rows.
                DynamicObject currEntry = checkEntrys.stream().filter(o -> task.getLong("id") == o.getLong("taskid"))
                        .findFirst().get();
                // Only rejected tasks are reset to the SAVE bill status; on approval billstatus is
                // left as it was.
                task.set("billstatus", BillStatusEnum.SAVE.getValue());
                task.set("ratifytext", currEntry.getString("rejectopinion"));
            } else {
                task.set("ratifytext", check.getString("checkopinion"));
            }
            // Approved tasks become RATIFY and rejected ones UNSETTLE, and the current user is
            // stamped as ratifier either way.
            task.set("evaluatestatus",
                    pass ? EvaluationTaskStatusEnum.RATIFY.getValue() : EvaluationTaskStatusEnum.UNSETTLE.getValue());
            task.set("ratifyuser", RequestContext.get().getCurrUserId());
        }
        // All tasks are saved in one batch, which may be an empty array when no task matched.
        SaveServiceHelper.save(tasks);
    }
}
