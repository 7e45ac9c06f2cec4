/*
 * Tests the access apply bill's submit, audit, unaudit, invalid, genfinorg, savesurvey and
 * saveaccesseval operations against the host store that HostTestBase clears before each test. Each
 * test saves applies through apply, runs an operation by key over one or more bills, and checks
 * the error messages, the reloaded bill status and the archives and links left in the store.
 * Behaviour is switched by saving records: the autogenrecord parameter, code rules, access types
 * and workflow definitions.
 */
package kd.tmc.tmbrm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.tmbrm.HostTestBase;
import kd.tmc.tmbrm.common.enums.AccessBusiTypeEnum;

public class AccessApplyTest extends HostTestBase {

    private static final String APPLY = "tmbrm_access_apply";
    private static final String ARCHIVE = "tmbrm_finorg_archives";
    private static final String SAVE = BillStatusEnum.SAVE.getValue();
    private static final String AUDIT = BillStatusEnum.AUDIT.getValue();
    /**
     * The status the tests expect a bill to reach after a successful submit.
     */
    private static final String SUBMIT = "B";

    private DynamicObject company;
    private DynamicObject bankType;
    /**
     * Gives each apply of one test its own billno and its own bank setting number. JUnit makes a
     * new instance per test, so the counter restarts.
     */
    private int seq;

    /**
     * JUnit runs the superclass reset first, so company and bankType are saved into the emptied
     * store.
     */
    @BeforeEach
    void masterData() {
        company = save("bos_org", "number", "ORG01");
        bankType = save("bd_finorgtype", "number", FinOrgTypeEnum.BANK.getNumber());
    }

    /**
     * Later pairs override the defaults: passing banksetting null removes the bank setting, and
     * finorgtype replaces the bank type. A fresh bd_bankcate is still saved even when it is
     * overridden.
     */
    private DynamicObject apply(String status, Object... fields) {
        seq++;
        DynamicObject bill = make(APPLY, "billno", "AP-" + seq, "billstatus", status, "company", company, "finorgtype", bankType,
                "banksetting", save("bd_bankcate", "number", "BC-" + seq));
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        return save(bill);
    }

    /**
     * Turns a parameter on for the company: a tmc_appparam record with the TMBRM app id, the
     * company id, the key and the value true.
     */
    private void param(String key) {
        save("tmc_appparam", "appid", TmcAppEnum.TMBRM.getId(), "org", company.getLong("id"), "key", key, "value", true);
    }

    /**
     * An enabled code rule for the entity. The audit and genfinorg tests depend on it being
     * present or absent.
     */
    private static void codeRule(String entity) {
        save("bos_coderule", "bizobjectid", entity, "enable", "1");
    }

    /**
     * The success assert makes a test fail here when its setup lacks something audit requires.
     */
    private DynamicObject audited() {
        DynamicObject bill = apply(SAVE);
        assertTrue(run("audit", APPLY, bill).isSuccess());
        return bill;
    }

    private static DynamicObjectCollection archives() {
        return QueryServiceHelper.query(ARCHIVE, "id,finorg,billstatus", null);
    }

    private static String status(DynamicObject bill) {
        return load(APPLY, bill.getPkValue()).getString("billstatus");
    }

    /**
     * Filters by pk because one run over several bills reports the errors of all of them in one
     * result.
     */
    private static List<String> messagesOf(OperationResult result, DynamicObject bill) {
        return result.getAllErrorInfo().stream().filter(e -> e.getPkValue().equals(bill.getPkValue()))
                .map(e -> e.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject accessType(Object... fields) {
        return save("tmbrm_accesstype", fields);
    }

    /** Submit passes a bank with its bank setting and a non-bank without one, and refuses a bank without one. */
    @Test
    void submitRequiresBankSettingForBanks() {
        DynamicObject withSetting = apply(SAVE);
        DynamicObject without = apply(SAVE, "banksetting", null);
        DynamicObject nonBank = apply(SAVE, "banksetting", null, "finorgtype", save("bd_finorgtype", "number", "NB"));
        OperationResult result = run("submit", APPLY, withSetting, without, nonBank);
        // Only the bank without a bank setting is refused. A non-bank type passes without one, and
        // the other bills still reach submitted in the same run.
        assertEquals(List.of("请选择银行类别。"), messages(result));
        assertEquals(SUBMIT, status(withSetting));
        assertEquals(SAVE, status(without));
        assertEquals(SUBMIT, status(nonBank));
    }

    /** Submit runs the survey checks only with entersurvey and the evaluation checks only with enteraccesseval, naming rows. */
    @Test
    void submitRunsNestedChecksWithRowNumbers() {
        DynamicObject survey = apply(SAVE, "entersurvey", true);
        DynamicObject eval = apply(SAVE, "enteraccesseval", true);
        DynamicObject neither = apply(SAVE);
        // Each bill gets a complete product row, a product row with a blank evaluation, a complete
        // member row and an empty member row. So row 2 is the faulty row in both entries.
        for (DynamicObject bill : List.of(survey, eval, neither)) {
            row(bill, "productentry", "surveyelement", save("tmbrm_surveyelement", "number", "E1"), "evaluation", "good");
            row(bill, "productentry", "evaluation", "");
            row(bill, "surveyentry", "surveyuser", save("bos_user", "number", "U1"));
            row(bill, "surveyentry");
            save(bill);
        }
        OperationResult result = run("submit", APPLY, survey, eval, neither);
        // The survey bill lacks dates and a description, which gives two header messages before
        // the row messages. The eval bill gets only header messages. The bill with neither flag
        // passes with the same faulty rows.
        assertEquals(List.of("请选择考察日期。", "请填写考察情况说明。", "【产品与服务能力】第2行，考察要素不能为空。",
                "【产品与服务能力】第2行，评价不能为空。", "【考察小组成员】第2行，姓名不能为空。"), messagesOf(result, survey));
        assertEquals(List.of("请选择评价组织。", "请选择评价日期。", "请选择评价方案。", "请选择银行评价方式。"), messagesOf(result, eval));
        assertEquals(SUBMIT, status(neither));
    }

    /** Audit with the parameter on leaves one saved archive of the apply's bank setting, linked to the apply. */
    @Test
    void auditGeneratesLinkedArchive() {
        param("autogenrecord");
        codeRule(ARCHIVE);
        DynamicObject bill = audited();
        assertEquals(AUDIT, status(bill));
        DynamicObjectCollection archives = archives();
        assertEquals(1, archives.size());
        // The generated archive takes the apply's bank setting as its finorg.
        assertEquals(bill.getLong("banksetting.id"), archives.get(0).getLong("finorg"));
        assertEquals(SAVE, archives.get(0).getString("billstatus"));
        // The botp_link record must run from this apply to this archive, in that direction.
        QFilter link = new QFilter("srcentity", "=", APPLY).and("srcid", "=", bill.getPkValue())
                .and("tgtentity", "=", ARCHIVE).and("tgtid", "=", archives.get(0).get("id"));
        assertTrue(QueryServiceHelper.exists("botp_link", link.toArray()));
    }

    /** Audit makes no archive with the parameter off, for a non-bank, or when the bank setting already has one. */
    @Test
    void auditSkipsArchive() {
        // The parameter is not yet saved, so this audit makes no archive.
        audited();
        assertEquals(0, archives().size());
        param("autogenrecord");
        DynamicObject nonBank = apply(SAVE, "finorgtype", save("bd_finorgtype", "number", "NB"));
        assertTrue(run("audit", APPLY, nonBank).isSuccess());
        assertEquals(0, archives().size());
        DynamicObject bill = apply(SAVE);
        // An audited archive already exists for this bank setting, so the audit succeeds and the
        // count stays at one.
        save(ARCHIVE, "billstatus", AUDIT, "finorg", bill.get("banksetting"));
        assertTrue(run("audit", APPLY, bill).isSuccess());
        assertEquals(AUDIT, status(bill));
        assertEquals(1, archives().size());
    }

    /** Audit refuses a bill that would generate an archive without a code rule, or needs a survey without any enabled workflow. */
    @Test
    void auditRefusals() {
        param("autogenrecord");
        DynamicObject noRule = apply(SAVE);
        // Without a code rule the audit fails, the bill stays saved and no archive is left behind.
        assertTrue(messages(run("audit", APPLY, noRule)).get(0).contains("编码规则"));
        assertEquals(SAVE, status(noRule));
        assertEquals(0, archives().size());
        codeRule(ARCHIVE);
        DynamicObject survey = apply(SAVE, "accesstype", accessType("survey", true));
        // The access type's survey flag needs a workflow. A disabled definition gives one error,
        // and after an enabled one is saved the same bill audits.
        save("wf_processdefinition", "entrabill", APPLY, "enable", "disable");
        assertEquals(1, messages(run("audit", APPLY, survey)).size());
        save("wf_processdefinition", "entrabill", APPLY, "enable", "enable");
        assertTrue(run("audit", APPLY, survey).isSuccess());
        assertEquals(AUDIT, status(survey));
    }

    /** Unaudit deletes the linked archive that is still saved. */
    @Test
    void unauditDeletesSavedArchive() {
        param("autogenrecord");
        codeRule(ARCHIVE);
        DynamicObject bill = audited();
        assertTrue(run("unaudit", APPLY, bill).isSuccess());
        assertEquals(SAVE, status(bill));
        assertEquals(0, archives().size());
    }

    /** Unaudit is refused while the linked archive is past saved status or a generated institution exists, and keeps the archive. */
    @Test
    void unauditRefusals() {
        param("autogenrecord");
        codeRule(ARCHIVE);
        DynamicObject bill = audited();
        // Setting the generated archive to audited with a known billno makes unaudit fail with a
        // message naming that billno.
        DynamicObject archive = load(ARCHIVE, archives().get(0).get("id"));
        archive.set("billstatus", AUDIT);
        archive.set("billno", "FA-9");
        save(archive);
        OperationResult result = run("unaudit", APPLY, bill);
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).contains("FA-9"));
        assertEquals(AUDIT, status(bill));
        assertEquals(1, archives().size());
        // A saved institution numbered FO-1 matches the apply's finorgnumber, so unaudit of that
        // apply is refused with FO-1 in the message.
        save("bd_finorginfo", "number", "FO-1");
        DynamicObject generated = apply(AUDIT, "finorgnumber", "FO-1");
        assertTrue(messages(run("unaudit", APPLY, generated)).get(0).contains("FO-1"));
        assertEquals(AUDIT, status(generated));
    }

    /** Invalid marks each bill void and deletes its archive only while that is saved. */
    @Test
    void invalidVoidsAndDeletesSavedArchive() {
        param("autogenrecord");
        codeRule(ARCHIVE);
        DynamicObject first = audited();
        DynamicObject second = audited();
        // The archive at index 1 is kept audited. The last assert ties it to the second apply's
        // bank setting.
        DynamicObject kept = load(ARCHIVE, archives().get(1).get("id"));
        kept.set("billstatus", AUDIT);
        save(kept);
        assertTrue(run("invalid", APPLY, first, second).isSuccess());
        // Both bills are marked void, whether or not their archive could be deleted.
        assertEquals("1", load(APPLY, first.getPkValue()).getString("invalidstatus"));
        assertEquals("1", load(APPLY, second.getPkValue()).getString("invalidstatus"));
        DynamicObjectCollection archives = archives();
        assertEquals(1, archives.size());
        assertEquals(kept.getPkValue(), archives.get(0).get("id"));
        assertEquals(second.getLong("banksetting.id"), archives.get(0).getLong("finorg"));
    }

    /** Genfinorg accepts audited branch and non-bank accesses not yet generated. */
    @Test
    void genfinorgAcceptsAuditedBranchOrOther() {
        // genfinorg needs a code rule for bd_finorginfo. Here it exists, so the audited branch and
        // non-bank applies pass.
        codeRule("bd_finorginfo");
        DynamicObject branch = apply(AUDIT, "accesstype", accessType("businesstype", AccessBusiTypeEnum.BRANCH.getValue()));
        DynamicObject other = apply(AUDIT, "accesstype", accessType("businesstype", AccessBusiTypeEnum.OTHER.getValue()));
        assertTrue(run("genfinorg", APPLY, branch, other).isSuccess());
    }

    /** Genfinorg refuses a bill not audited, already generated or of another access, and asks for a code rule. */
    @Test
    void genfinorgRefusals() {
        DynamicObject branchType = accessType("businesstype", AccessBusiTypeEnum.BRANCH.getValue());
        DynamicObject saved = apply(SAVE, "accesstype", branchType);
        DynamicObject done = apply(AUDIT, "accesstype", branchType, "isgenfinorg", true);
        DynamicObject untyped = apply(AUDIT);
        // No bd_finorginfo code rule exists, so each bill gets the status message first and the
        // code-rule message second. The bills fail as not audited, as already generated
        // (isgenfinorg true), and as having no access type.
        OperationResult result = run("genfinorg", APPLY, saved, done, untyped);
        for (DynamicObject bill : List.of(saved, done, untyped)) {
            List<String> messages = messagesOf(result, bill);
            assertEquals(2, messages.size());
            assertTrue(messages.get(0).startsWith("只有审核通过"));
            assertTrue(messages.get(1).contains("编码规则"));
        }
        // An audited branch apply with nothing else wrong still gets exactly one message, because
        // the code rule is missing.
        assertEquals(1, messages(run("genfinorg", APPLY, apply(AUDIT, "accesstype", branchType))).size());
    }

    /** Savesurvey passes a complete bill and reports missing dates, description and members. */
    @Test
    void savesurveyChecksSurvey() {
        // full has both survey dates, a description and one member row, so it yields no message.
        DynamicObject full = apply(SAVE, "surveydate_startdate", new Date(), "surveydate_enddate", new Date(), "surveyinfo", "ok");
        row(full, "surveyentry", "surveyuser", save("bos_user", "number", "U1"));
        save(full);
        DynamicObject partial = apply(SAVE, "surveydate_startdate", new Date());
        OperationResult result = run("savesurvey", APPLY, full, partial);
        assertEquals(List.of("请选择考察日期。", "请填写考察情况说明。", "“考察小组成员”分录不允许为空。"), messages(result));
        // All three messages belong to partial, which has a start date only and no member rows.
        assertEquals(partial.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
    }

    /** Saveaccesseval passes a complete bill and reports a blank evaluation way. */
    @Test
    void saveaccessevalChecksEvaluation() {
        DynamicObject full = apply(SAVE, "evaluateorg", company, "evaluatedate", new Date(),
                "evalproposal", save("tmbrm_evaluateproposal", "number", "P1"), "bankevalway", "expert");
        DynamicObject blank = apply(SAVE, "evaluateorg", company, "evaluatedate", new Date(),
                "evalproposal", full.get("evalproposal"), "bankevalway", " ");
        OperationResult result = run("saveaccesseval", APPLY, full, blank);
        assertEquals(List.of("请选择银行评价方式。"), messagesOf(result, blank));
        // full yields no message at all.
        assertEquals(1, messages(result).size());
    }
}
