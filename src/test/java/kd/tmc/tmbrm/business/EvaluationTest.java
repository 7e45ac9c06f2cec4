/*
 * Exercises the bank-evaluation workflow through its operations. Schedules are saved, audited and
 * assigned, and evaluation tasks are saved, scored, submitted, audited and unsettled. A set of
 * audited tasks produces a report, whose check either passes or rejects, and a termination bill
 * ends the report, the schedule and the tasks. Each test builds bills with the inherited make, row
 * and save helpers, runs one operation through run, and reads the stored state back with load or a
 * query. Validator failures are checked through messages, whose text and order each test pins
 * down, and through getSuccessPkIds, whose asserted order follows the bills passed to run.
 */
package kd.tmc.tmbrm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.tmbrm.HostTestBase;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.enums.EvalOrgWeightEnum;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;
import kd.tmc.tmbrm.common.enums.ScheduleStatusEnum;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;

class EvaluationTest extends HostTestBase {

    /**
     * Entity names of the schedule, task, item, report, check and termination bills.
     */
    private static final String SCH = "tmbrm_eval_schedule";
    private static final String TASK = "tmbrm_evalute_task";
    private static final String ITEM = "tmbrm_evaluationitem";
    private static final String REP = "tmbrm_eval_report";
    private static final String CHECK = "tmbrm_eval_check";
    private static final String TERM = "tmbrm_eval_terminate";
    /**
     * Status codes are read from the enums, so the assertions follow the enums' values.
     */
    private static final String TOEVAL = ScheduleStatusEnum.TOEVALUATED.getValue();
    private static final String TOASSIGNED = ScheduleStatusEnum.TOASSIGNED.getValue();
    private static final String AUTO = EvalMethodEnum.AUTO.getValue();
    private static final String AUDIT = EvaluationTaskStatusEnum.AUDIT.getValue();
    private static final String COMMITTED = EvaluationTaskStatusEnum.COMMITTED.getValue();
    private static final String UNSETTLE = EvaluationTaskStatusEnum.UNSETTLE.getValue();
    private static final String TOCHECK = EvalReportStatusEnum.TOCHECK.getValue();
    private static final String CONDITION = ScoreWayEnum.CONDITION.getValue();
    private static final String SAVED = BillStatusEnum.SAVE.getValue();
    private static final String AUDITED = BillStatusEnum.AUDIT.getValue();

    /**
     * Saves a proposal with one entry row per item, in the order given. A task's itemN fields
     * follow this order, so item0 belongs to the first item.
     */
    private static DynamicObject proposal(DynamicObject... items) {
        DynamicObject proposal = make("tmbrm_evaluateproposal");
        for (DynamicObject item : items) {
            row(proposal, "entryentity", "item", item);
        }
        return save(proposal);
    }

    /**
     * Saves the proposal first so the schedule can reference it.
     */
    private static DynamicObject schedule(String status, DynamicObject... items) {
        return save(SCH, "schstatus", status, "evalproposal", proposal(items));
    }

    /**
     * evaluator is a user id that a later save or submit may overwrite with USER.
     */
    private static DynamicObject task(DynamicObject schedule, String status, long evaluator) {
        return save(TASK, "schedule", schedule, "evaluatestatus", status, "billstatus", AUDITED, "evaluator", evaluator);
    }

    /**
     * A report waiting for its check. Its link to the schedule is what reports and the task
     * unaudit go by.
     */
    private static DynamicObject report(DynamicObject schedule) {
        return save(REP, "evalschedule", schedule, "reportstatus", TOCHECK);
    }

    private static DynamicObject[] reports(DynamicObject schedule) {
        return BusinessDataServiceHelper.load(REP, "id", new QFilter[]{new QFilter("evalschedule", "=", schedule.getPkValue())});
    }

    /**
     * Reloads the bill, so the value read is what the operation stored rather than the copy in
     * memory.
     */
    private static String get(String entity, DynamicObject bill, String field) {
        return load(entity, bill.getPkValue()).getString(field);
    }

    private static DynamicObject finorg(String name) {
        return save("bd_finorginfo", "name", name);
    }

    private static BigDecimal dec(long value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * Day n counted from the epoch in milliseconds. The long constant keeps day(31) = 2678400000
     * from overflowing int.
     */
    private static Date day(int day) {
        return new Date(day * 86400000L);
    }

    /**
     * The schedule is built unsaved so that weight rows can be added first. A null orgWeight
     * leaves org weighting off.
     */
    private static DynamicObject scheduleDates(int from, int to, int eval, int finish, String orgWeight, int... weights) {
        DynamicObject schedule = make(SCH, "fromdate", day(from), "todate", day(to), "evaldate", day(eval),
                "finishdate", day(finish), "evalorgwgt", orgWeight);
        for (int weight : weights) {
            row(schedule, "entryentity", "evaluateorgwgt", dec(weight));
        }
        return save(schedule);
    }

    /**
     * The arguments alternate institution and integer value. The auto item is returned unsaved so
     * that rule rows can be added before saving.
     */
    private static DynamicObject autoItem(Object... finorgsAndValues) {
        DynamicObject conditions = make("tmbrm_autoscoreproposal", "scoreway", CONDITION);
        for (int i = 0; i < finorgsAndValues.length; i += 2) {
            row(conditions, "conditionentry", "finorg", finorgsAndValues[i], "value", dec((Integer) finorgsAndValues[i + 1]));
        }
        return make(ITEM, "evamethod", AUTO, "autoscoreproposal", save(conditions));
    }

    /**
     * sum switches on the check that the weights add up to 100.
     */
    private static DynamicObject weights(boolean sum, BigDecimal... weights) {
        DynamicObject proposal = make("tmbrm_evaluateproposal", "issumweight", sum);
        for (BigDecimal weight : weights) {
            row(proposal, "entryentity", "weight", weight);
        }
        return save(proposal);
    }

    /**
     * Checks the per-item score text and compares the total by value, ignoring scale.
     */
    private static void assertScores(DynamicObject row, String tag, int total) {
        assertEquals(tag, row.getString("detailscore_tag"));
        assertEquals(0, dec(total).compareTo(row.getBigDecimal("totalscore")));
    }

    /** Schedule save: finish before evaluation, an empty period and org weights off 100 fail. */
    @Test
    void scheduleSaveChecksDatesAndOrgWeights() {
        String org = EvalOrgWeightEnum.ORG.getValue();
        // good has 40 + 60 = 100 and finishes on its evaluation day. plain has no org weighting,
        // so its single 10 is not summed. bad has an empty period from 30 to 30, finishes on day
        // 30 before evaluating on day 31, and has weights 40 + 50 = 90.
        DynamicObject good = scheduleDates(0, 30, 31, 31, org, 40, 60);
        DynamicObject plain = scheduleDates(0, 30, 31, 31, null, 10);
        DynamicObject bad = scheduleDates(30, 30, 31, 30, org, 40, 50);
        OperationResult result = run("save", SCH, good, plain, bad);
        assertEquals(List.of(good.getPkValue(), plain.getPkValue()), result.getSuccessPkIds());
        List<String> messages = messages(result);
        // All three messages belong to bad, in this order: finish date, period end, then the 100%
        // weight rule.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).contains("预计完成日期") && messages.get(1).contains("评价期间至")
                && messages.get(2).contains("100%"));
    }

    /** Schedule audit: to be assigned. */
    @Test
    void scheduleAuditMakesItToBeAssigned() {
        DynamicObject schedule = schedule(ScheduleStatusEnum.UNSTARTED.getValue());
        run("audit", SCH, schedule);
        assertEquals(TOASSIGNED, get(SCH, schedule, "schstatus"));
    }

    /** Schedule unaudit: unstarted again. */
    @Test
    void scheduleUnauditMakesItUnstarted() {
        DynamicObject schedule = schedule(TOASSIGNED);
        run("unaudit", SCH, schedule);
        assertEquals(ScheduleStatusEnum.UNSTARTED.getValue(), get(SCH, schedule, "schstatus"));
    }

    /** Schedule assign needs an enabled task code rule. */
    @Test
    void scheduleAssignNeedsEnabledTaskCodeRule() {
        DynamicObject schedule = schedule(TOASSIGNED);
        // The task code rule is disabled while the schedule's rule is enabled, so assignment is
        // refused for both schedules, and the second message names the code rule.
        save("bos_coderule", "bizobjectid", TASK, "enable", "0");
        save("bos_coderule", "bizobjectid", SCH, "enable", "1");
        OperationResult refused = run("assign", SCH, schedule(TOASSIGNED), schedule);
        assertEquals(2, messages(refused).size());
        assertTrue(messages(refused).get(1).contains("编码规则") && refused.getSuccessPkIds().isEmpty());
        // Once an enabled task code rule exists, the same schedule can be assigned.
        save("bos_coderule", "bizobjectid", TASK, "enable", "1");
        assertEquals(List.of(schedule.getPkValue()), run("assign", SCH, schedule).getSuccessPkIds());
    }

    /** Task save: blank tags get a zero per item; the saver is the evaluator. */
    @Test
    void taskSaveFillsBlankTagsAndSetsEvaluator() {
        // With two items, a blank tag becomes one zero per item, giving 0,0. The evaluator 99 is
        // replaced by the saving user.
        DynamicObject task = make(TASK, "schedule", schedule(TOEVAL, save(ITEM), save(ITEM)), "evaluator", 99L);
        row(task, "entryentity", "detailscore_tag", " ");
        row(task, "entryentity", "detailscore_tag", "3,4");
        run("save", TASK, save(task));
        DynamicObject saved = load(TASK, task.getPkValue());
        assertEquals(USER, saved.getLong("evaluator"));
        List<DynamicObject> rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals("0,0", rows.get(0).getString("detailscore_tag"));
        assertEquals("3,4", rows.get(1).getString("detailscore_tag"));
    }

    /** Task save: a nonzero extra add or subtract score needs its explanation. */
    @Test
    void taskSaveNeedsExplanationOfExtraScores() {
        DynamicObject task = make(TASK, "schedule", schedule(TOEVAL, save(ITEM, "extraaddorsub", "extraadd"),
                save(ITEM, "extraaddorsub", "extrasub"), save(ITEM)));
        // Item 0 is an extra add, item 1 an extra subtract and item 2 plain. North adds 2 without
        // an explanation and fails, but its zero subtract does not. East adds 2 with plusinfo and
        // passes. West subtracts 1 without an explanation and fails, while its 10 on the plain
        // item needs no explanation.
        row(task, "entryentity", "finorg", finorg("North"), "item0", dec(2), "item1", dec(0));
        row(task, "entryentity", "finorg", finorg("East"), "item0", dec(2), "plusinfo", "award");
        row(task, "entryentity", "finorg", finorg("West"), "item1", dec(-1), "item2", dec(10));
        List<String> messages = messages(run("save", TASK, save(task)));
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("第1行，金融机构[North]") && messages.get(0).contains("额外加分说明"));
        assertTrue(messages.get(1).startsWith("第3行，金融机构[West]") && messages.get(1).contains("额外减分说明"));
    }

    /** Task submit: committed by the submitter. */
    @Test
    void taskSubmitCommitsTask() {
        // The evaluator starts as 99, so reading USER back after submit shows that the submitter
        // is written as the evaluator.
        DynamicObject task = task(schedule(TOEVAL), UNSETTLE, 99L);
        run("submit", TASK, task);
        assertEquals(COMMITTED, get(TASK, task, "evaluatestatus"));
        assertEquals(USER, load(TASK, task.getPkValue()).getLong("evaluator"));
    }

    /** Task audit: audited, finished, and the report of its schedule generated. */
    @Test
    void taskAuditGeneratesReport() {
        DynamicObject schedule = schedule(TOEVAL);
        // This is the schedule's only task, so auditing it alone is enough to create the report.
        DynamicObject task = task(schedule, COMMITTED, 11L);
        run("audit", TASK, task);
        DynamicObject saved = load(TASK, task.getPkValue());
        assertEquals(AUDIT, saved.getString("evaluatestatus"));
        // Audit stamps an actual finish date, and unaudit clears it again.
        assertNotNull(saved.getDate("actualfindate"));
        assertEquals(TOCHECK, reports(schedule)[0].getString("reportstatus"));
    }

    /** Task unaudit: unsettled, unfinished, and only its schedule's report deleted. */
    @Test
    void taskUnauditDeletesReportOfItsSchedule() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject other = schedule(TOEVAL);
        // Each of the two schedules has a report, so the test can see that the deletion stays
        // within this task's schedule.
        DynamicObject task = save(TASK, "schedule", schedule, "evaluatestatus", AUDIT, "actualfindate", day(3));
        report(schedule);
        report(other);
        run("unaudit", TASK, task);
        DynamicObject saved = load(TASK, task.getPkValue());
        assertEquals(UNSETTLE, saved.getString("evaluatestatus"));
        assertNull(saved.getDate("actualfindate"));
        assertEquals(0, reports(schedule).length);
        assertEquals(1, reports(other).length);
    }

    /** Task unsettle: unsettled. */
    @Test
    void taskUnsettleUnsettlesTask() {
        DynamicObject task = task(schedule(TOEVAL), AUDIT, 11L);
        run("unsettle", TASK, task);
        assertEquals(UNSETTLE, get(TASK, task, "evaluatestatus"));
    }

    /** Auto score needs an auto item and an institution on every row. */
    @Test
    void taskAutoScoreNeedsAutoItemAndInstitutions() {
        // The only item is not automatic and the row names no institution. Each rule gives one
        // message, and the second names row 1.
        DynamicObject task = make(TASK, "schedule", schedule(TOEVAL, save(ITEM)));
        row(task, "entryentity", "item0", dec(1));
        List<String> messages = messages(run("autoscore", TASK, save(task)));
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("自动评分") && messages.get(1).contains("第1行"));
    }

    /** Auto score by the rule holding the first condition value, else 0. */
    @Test
    void taskAutoScoreScoresRowsByRules() {
        DynamicObject north = finorg("North");
        DynamicObject south = finorg("South");
        // The conditions list North twice, first with 10 and then with 1, and only the first is
        // used. The rules score 0–10 as 5 and 10–20 as 8, and the asserted 8 shows that 10 is
        // scored by the second rule.
        DynamicObject rating = autoItem(north, 10, south, 25, north, 1);
        row(rating, "ruleentry", "scorefrom", dec(0), "scoreto", dec(10), "score", dec(5));
        row(rating, "ruleentry", "scorefrom", dec(10), "scoreto", dec(20), "score", dec(8));
        // A second auto item. North's 50 lies in 0–100 and scores 2.
        DynamicObject size = autoItem(north, 50);
        row(size, "ruleentry", "scorefrom", dec(0), "scoreto", dec(100), "score", dec(2));
        DynamicObject task = make(TASK, "schedule", schedule(TOEVAL, save(rating), save(ITEM), save(size)));
        // North entered only the manual item1 as 4. South entered 9 and 7 on the two auto items.
        row(task, "entryentity", "finorg", north, "item1", dec(4));
        row(task, "entryentity", "finorg", south, "item0", dec(9), "item2", dec(7));
        run("autoscore", TASK, save(task));
        List<DynamicObject> rows = load(TASK, task.getPkValue()).getDynamicObjectCollection("entryentity");
        // North totals 8 + 4 + 2 = 14. For South, 25 fits no rule, item1 is empty and size has no
        // condition for South, so every score is 0 and the entered 9 and 7 are overwritten.
        assertScores(rows.get(0), "8,4,2", 14);
        assertScores(rows.get(1), "0,0,0", 0);
    }

    /** No report while a task of the schedule is unaudited; a kept report goes back to check. */
    @Test
    void taskAuditReportsOnlyWhenScheduleFullyAudited() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject first = task(schedule, COMMITTED, 11L);
        DynamicObject second = task(schedule, COMMITTED, 12L);
        // While the second task is still committed, auditing the first leaves the schedule without
        // a report.
        run("audit", TASK, first);
        assertEquals(0, reports(schedule).length);
        run("audit", TASK, second);
        DynamicObject report = reports(schedule)[0];
        // The report is set to rejected by hand. Unsettling and re-auditing the second task must
        // reuse this report and reset its status, not add a second report.
        report.set("reportstatus", EvalReportStatusEnum.REJECT.getValue());
        save(report);
        run("unsettle", TASK, second);
        run("audit", TASK, second);
        DynamicObject[] reports = reports(schedule);
        assertEquals(1, reports.length);
        assertEquals(report.getPkValue(), reports[0].getPkValue());
        assertEquals(TOCHECK, reports[0].getString("reportstatus"));
    }

    /** A passed check: report and schedule checked, every task ratified. */
    @Test
    void checkPassRatifiesAllTasks() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject first = task(schedule, AUDIT, 11L);
        DynamicObject second = task(schedule, AUDIT, 12L);
        DynamicObject report = report(schedule);
        // A passing check that names the report by id. Its opinion is copied to the report and to
        // every task of the schedule.
        run("audit", CHECK, save(CHECK, "ispass", true, "reportid", report.getPkValue(), "checkopinion", "fine"));
        DynamicObject checked = load(REP, report.getPkValue());
        assertEquals(EvalReportStatusEnum.CHECKED.getValue(), checked.getString("reportstatus"));
        assertEquals("fine", checked.getString("checkopinion"));
        // The checker is the user who runs the audit.
        assertEquals(USER, checked.getLong("checker"));
        assertEquals(ScheduleStatusEnum.CHECKED.getValue(), get(SCH, schedule, "schstatus"));
        for (DynamicObject task : List.of(first, second)) {
            assertEquals(EvaluationTaskStatusEnum.RATIFY.getValue(), get(TASK, task, "evaluatestatus"));
            assertEquals("fine", get(TASK, task, "ratifytext"));
        }
    }

    /** A rejected check needs entries, each with a task and an opinion. */
    @Test
    void checkRejectNeedsTasksAndOpinions() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject report = report(schedule);
        // empty has no entry rows. blank has one row with no task and an opinion of only a space,
        // which yields one message for the task and one for the opinion.
        DynamicObject empty = save(CHECK, "ispass", false, "reportid", report.getPkValue());
        DynamicObject blank = make(CHECK, "ispass", false, "reportid", report.getPkValue());
        row(blank, "entryentity", "rejectopinion", " ");
        List<String> messages = messages(run("audit", CHECK, empty, save(blank)));
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).contains("驳回信息不能为空"));
        assertTrue(messages.get(1).contains("评价任务") && messages.get(2).contains("驳回意见"));
    }

    /** A rejected check reaches only the named tasks and messages their evaluators. */
    @Test
    void checkRejectReachesOnlyNamedTasks() {
        // The schedule starts as checked, so the test can see the rejection send it back to be
        // evaluated.
        DynamicObject schedule = schedule(ScheduleStatusEnum.CHECKED.getValue());
        DynamicObject first = task(schedule, AUDIT, 11L);
        DynamicObject kept = task(schedule, AUDIT, 12L);
        DynamicObject third = task(schedule, AUDIT, 13L);
        DynamicObject report = report(schedule);
        DynamicObject check = make(CHECK, "ispass", false, "reportid", report.getPkValue(), "checkopinion", "header");
        // Only first and third are named. kept is also audited and must stay audited.
        row(check, "entryentity", "eval_task", first, "taskid", first.getPkValue(), "rejectopinion", "late scores");
        row(check, "entryentity", "eval_task", third, "taskid", third.getPkValue(), "rejectopinion", "no proof");
        run("audit", CHECK, save(check));
        DynamicObject rejected = load(REP, report.getPkValue());
        assertEquals(EvalReportStatusEnum.REJECT.getValue(), rejected.getString("reportstatus"));
        // The report's opinion joins the row opinions, each followed by a semicolon. The header
        // opinion is not part of it.
        assertEquals("late scores;no proof;", rejected.getString("checkopinion"));
        assertEquals(TOEVAL, get(SCH, schedule, "schstatus"));
        assertEquals(AUDIT, get(TASK, kept, "evaluatestatus"));
        // Messages are sorted by receiver, so evaluators 11 and 13 line up with first and third.
        List<DynamicObject> sent = QueryServiceHelper.query("wf_msg_message", "receiver,content", null, "receiver", 0);
        assertEquals(2, sent.size());
        String[] opinions = {"late scores", "no proof"};
        DynamicObject[] named = {first, third};
        for (int i = 0; i < 2; i++) {
            DynamicObject task = load(TASK, named[i].getPkValue());
            assertEquals(UNSETTLE, task.getString("evaluatestatus"));
            // Each named task goes back to saved and unsettled, with its own row's opinion as the
            // ratify text.
            assertEquals(SAVED, task.getString("billstatus"));
            assertEquals(opinions[i], task.getString("ratifytext"));
            // Each named task's evaluator receives one message, and it contains that task's
            // opinion.
            assertEquals(task.getLong("evaluator"), sent.get(i).getLong("receiver"));
            assertTrue(sent.get(i).getString("content").contains(opinions[i]));
        }
    }

    /** Termination needs an opinion; from a report it ends report, schedule and tasks. */
    @Test
    void terminateFromReportEndsScheduleTasksAndReport() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject task = task(schedule, AUDIT, 11L);
        DynamicObject report = report(schedule);
        // An opinion of a single space is refused before anything changes.
        DynamicObject blank = save(TERM, "billtype", "report", "billid", report.getPkValue(), "endopinion", " ");
        assertTrue(messages(run("terminate", TERM, blank)).get(0).contains("终止意见"));
        // Terminating from the report carries the opinion to the report, the schedule and the
        // task.
        run("terminate", TERM, save(TERM, "billtype", "report", "billid", report.getPkValue(), "endopinion", "merged"));
        DynamicObject ended = load(REP, report.getPkValue());
        assertEquals(EvalReportStatusEnum.TERMINATED.getValue(), ended.getString("reportstatus"));
        assertEquals("merged", ended.getString("endopinion"));
        assertEquals(ScheduleStatusEnum.TERMINATED.getValue(), get(SCH, schedule, "schstatus"));
        assertEquals("merged", get(SCH, schedule, "endopinion"));
        assertEquals(EvaluationTaskStatusEnum.TERMINATED.getValue(), get(TASK, task, "evaluatestatus"));
        assertEquals("merged", get(TASK, task, "terminatetext"));
    }

    /** Termination from a schedule without a report ends it and its tasks only. */
    @Test
    void terminateFromScheduleWithoutReport() {
        DynamicObject schedule = schedule(TOEVAL);
        DynamicObject task = task(schedule, UNSETTLE, 11L);
        // A task of another schedule, which must stay unsettled.
        DynamicObject other = task(schedule(TOEVAL), UNSETTLE, 12L);
        run("terminate", TERM, save(TERM, "billtype", "schedule", "billid", schedule.getPkValue(), "endopinion", "x"));
        assertEquals(ScheduleStatusEnum.TERMINATED.getValue(), get(SCH, schedule, "schstatus"));
        assertEquals(EvaluationTaskStatusEnum.TERMINATED.getValue(), get(TASK, task, "evaluatestatus"));
        assertEquals(UNSETTLE, get(TASK, other, "evaluatestatus"));
        // Terminating from a schedule creates no report.
        assertEquals(0, reports(schedule).length);
    }

    /** Item save: a positive highest score, and no rule from above its to. */
    @Test
    void itemSaveChecksMaxScoreAndRuleBounds() {
        // good's rule from 5 to 5 shows that equal bounds pass. bad has a highest score of zero
        // and a rule starting at 10 with no upper bound, and each gives one message.
        DynamicObject good = make(ITEM, "maxscore", dec(10));
        row(good, "ruleentry", "scorefrom", dec(5), "scoreto", dec(5));
        DynamicObject bad = make(ITEM, "maxscore", dec(0));
        row(bad, "ruleentry", "scorefrom", dec(0), "scoreto", dec(1));
        row(bad, "ruleentry", "scorefrom", dec(10));
        OperationResult result = run("save", ITEM, save(good), save(bad));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        List<String> messages = messages(result);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("必须大于0") && messages.get(1).contains("数值从"));
    }

    /** Proposal save: summed weights must make 100. */
    @Test
    void proposalSaveChecksWeightSum() {
        // 40 + 60.00 reaches 100 despite the different scale, while 40 + 50 = 90 fails. off does
        // not sum its weights, so its 10 passes.
        DynamicObject good = weights(true, dec(40), new BigDecimal("60.00"));
        DynamicObject bad = weights(true, dec(40), dec(50));
        DynamicObject off = weights(false, dec(10));
        OperationResult result = run("save", "tmbrm_evaluateproposal", good, bad, off);
        assertEquals(List.of(good.getPkValue(), off.getPkValue()), result.getSuccessPkIds());
        assertTrue(messages(result).get(0).contains("权重之和应为100"));
    }

    /** Auto score proposal save: by condition needs a row. */
    @Test
    void autoScoreProposalSaveNeedsConditionRows() {
        String entity = "tmbrm_autoscoreproposal";
        // A condition-based proposal without rows fails. A score way of a single space is not
        // checked.
        DynamicObject empty = save(entity, "scoreway", CONDITION);
        DynamicObject filled = make(entity, "scoreway", CONDITION);
        row(filled, "conditionentry", "value", dec(1));
        DynamicObject other = save(entity, "scoreway", " ");
        OperationResult result = run("save", entity, empty, save(filled), other);
        assertEquals(List.of(filled.getPkValue(), other.getPkValue()), result.getSuccessPkIds());
        assertTrue(messages(result).get(0).contains("至少有一行"));
    }

    /** Item class disable: blocked only by an enabled item. */
    @Test
    void itemClassDisableBlockedByEnabledItem() {
        String entity = "tmbrm_evalitemclass";
        DynamicObject used = save(entity);
        DynamicObject idle = save(entity);
        // used has an enabled item and idle only a disabled one, so idle is the only class that
        // gets disabled.
        save(ITEM, "itemclassify", used, "enable", "1");
        save(ITEM, "itemclassify", idle, "enable", "0");
        OperationResult result = run("disable", entity, used, idle);
        assertEquals(List.of(idle.getPkValue()), result.getSuccessPkIds());
        assertTrue(messages(result).get(0).contains("有启用的评价项目"));
    }
}
