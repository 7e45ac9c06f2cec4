/*
 * Generates and deletes evaluation reports per schedule, reaching the schedules from the given
 * task ids through getScheduleIds. genEvalReport counts the given tasks as audited whatever their
 * stored status. It requires every other task of a schedule to be AUDIT, then reuses or creates
 * that schedule's report, sets it to TOCHECK and saves all such reports in one call.
 */
package kd.tmc.tmbrm.mservice.eval.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.mservice.eval.IEvalReportService;

/**
 * Evaluation reports kept in tmbrm_eval_report, each naming its schedule in evalschedule.
 */
public class EvalReportService implements IEvalReportService {

    private static final String TASK_ENTITY = "tmbrm_evalute_task";

    private static final String REPORT_ENTITY = "tmbrm_eval_report";

    @Override
    public void genEvalReport(List<Long> taskIds) {
        List<DynamicObject> reports = new ArrayList<>(taskIds.size());
        for (Long scheduleId : getScheduleIds(taskIds)) {
            // 计划下的任务全部审核后才生成报告
            DynamicObjectCollection tasks = QueryServiceHelper.query(TASK_ENTITY, "id,evaluatestatus",
                    new QFilter[]{new QFilter("schedule", "=", scheduleId)});
            // Example: a schedule has tasks 1, 2 and 3. Task 1 is given, 2 is AUDIT and 3 is
            // COMMITTED, so this is false and the schedule gets no report. Once 3 is AUDIT too,
            // the schedule qualifies.
            boolean allAudited = tasks.stream().allMatch(t -> taskIds.contains(t.getLong("id"))
                    || EvaluationTaskStatusEnum.AUDIT.getValue().equals(t.getString("evaluatestatus")));
            if (!allAudited) {
                continue;
            }
            // Only reportstatus is loaded for an existing report, so a report in another status,
            // such as REJECT, is set back to TOCHECK instead of a second report being made for the
            // schedule.
            DynamicObject report = TmcDataServiceHelper.loadSingle(REPORT_ENTITY, "reportstatus",
                    new QFilter[]{new QFilter("evalschedule", "=", scheduleId)});
            if (report == null) {
                report = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
                // A new report gets the full schedule object and SAVE bill status. An existing
                // report keeps the bill status it had.
                report.set("evalschedule", TmcDataServiceHelper.loadSingle(scheduleId, "tmbrm_eval_schedule"));
                report.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            report.set("reportstatus", EvalReportStatusEnum.TOCHECK.getValue());
            reports.add(report);
        }
        // One save covers every qualifying schedule. When none qualifies, an empty array is
        // passed.
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteEvalReport(List<Long> taskIds) {
        // Removes every report of every schedule the tasks reach, in any report status. Unlike
        // generation, the schedule's other tasks are not checked.
        DeleteServiceHelper.delete(REPORT_ENTITY,
                new QFilter[]{new QFilter("evalschedule", "in", getScheduleIds(taskIds))});
    }

    private Set<Long> getScheduleIds(List<Long> taskIds) {
        // A set, so several tasks of one schedule yield that schedule once and it is handled only
        // once.
        return QueryServiceHelper.query(TASK_ENTITY, "schedule", new QFilter[]{new QFilter("id", "in", taskIds)})
                .stream().map(t -> t.getLong("schedule")).collect(Collectors.toSet());
    }
}
