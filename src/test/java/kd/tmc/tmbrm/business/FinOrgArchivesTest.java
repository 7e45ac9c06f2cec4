/*
 * Tests the financial institution archive bill and its change bill by running their operations
 * through the HostTestBase helpers and reading the saved results back. Before each test,
 * masterData saves one institution type and one institution, and every archive built by archive()
 * links to both. Change tests go through changed(), which enables a code rule for the change bill
 * and runs change; edited() then edits that change bill. Each test runs an operation by name with
 * run, reloads the bills with load, and checks status fields, share rows, the attachment rows in
 * bos_attachment and the change history.
 */
package kd.tmc.tmbrm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.tmbrm.HostTestBase;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;

public class FinOrgArchivesTest extends HostTestBase {

    /**
     * Entity keys of the archive, its change bill and the history record that change audit writes
     * and change unaudit removes.
     */
    private static final String ARCHIVE = "tmbrm_finorg_archives";
    private static final String CHG = "tmbrm_archives_chg";
    private static final String HISTORY = "tmbrm_archives_chghistory";
    /**
     * Status codes come from the enums, so the assertions follow the enum values rather than
     * literal codes.
     */
    private static final String SAVE = BillStatusEnum.SAVE.getValue();
    private static final String AUDIT = BillStatusEnum.AUDIT.getValue();
    private static final String EFFECTIVE = ArchivesStatusEnum.EFFECTIVE.getValue();
    private static final String CHANGING = ArchivesStatusEnum.CHANGING.getValue();

    /**
     * Recreated before each test, so every archive in a test has the same type and institution,
     * which is what makes A2 clash with A1 in the save validator test.
     */
    private DynamicObject type;
    private DynamicObject org;

    @BeforeEach
    void masterData() {
        type = save("bd_finorgtype", "name", "Bank");
        org = save("bd_finorginfo", "name", "First Bank");
    }

    /**
     * Saves an archive with one share row per percent, each holder named H plus its percent, so
     * archive("A1", SAVE, 60, 50) gives rows H60 at 60 and H50 at 50, 110 in total. An audited
     * bill starts effective; any other status starts building.
     */
    private DynamicObject archive(String billNo, String billStatus, int... percents) {
        // The remark old is the value that the change tests edit to new and expect back after
        // change unaudit.
        DynamicObject bill = make(ARCHIVE, "billno", billNo, "billstatus", billStatus, "fintype", type, "finorg", org, "remark", "old",
                "archivestatus", AUDIT.equals(billStatus) ? EFFECTIVE : ArchivesStatusEnum.BUILDING.getValue());
        for (int percent : percents) {
            row(bill, "shareentry", "holder", "H" + percent, "spercent", BigDecimal.valueOf(percent));
        }
        return save(bill);
    }

    /**
     * Saves an enabled code rule for the change bill before running change, because without one
     * the change validator refuses, as changeValidatorRefusesWithoutCodeRule shows.
     */
    private DynamicObject changed(DynamicObject archive) {
        save("bos_coderule", "bizobjectid", CHG, "enable", "1");
        assertTrue(run("change", ARCHIVE, archive).getAllErrorInfo().isEmpty());
        QFilter filter = new QFilter("srcbillpk", "=", archive.getPkValue());
        // Ordering by id descending with a limit of one picks the latest change bill when an
        // archive has been changed twice, as in changeUnauditValidatorRefusesOlderChangeBill.
        return load(CHG, QueryServiceHelper.query(CHG, "id", filter.toArray(), "id desc", 1).get(0).get("id"));
    }

    /**
     * files() reads these rows back by the same three keys: entity, bill id and panel.
     */
    private static void attach(String entity, Object id, String panel, String name) {
        save("bos_attachment", "fbilltype", entity, "finterid", id, "fattachmentpanel", panel, "name", name);
    }

    private static List<String> files(String entity, Object id, String panel) {
        QFilter filter = new QFilter("fbilltype", "=", entity).and("finterid", "=", id).and("fattachmentpanel", "=", panel);
        // Sorting by name keeps the lists comparable, so report comes before report2.
        return QueryServiceHelper.query("bos_attachment", "name", filter.toArray(), "name", 0).stream()
                .map(r -> r.getString("name")).toList();
    }

    /**
     * BigDecimal values become ints, so a stored 40.00 compares equal to 40 in List.of(40, 30);
     * ids and other values pass through unchanged.
     */
    private static List<Object> shares(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("shareentry").stream()
                .map(r -> r.get(field) instanceof BigDecimal ? (Object) r.getBigDecimal(field).intValue() : r.get(field)).toList();
    }

    private static int count(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    /** Save refuses a share total over 100 (100 itself passes) and a second archive of the same type and institution. */
    @Test
    void saveValidatorRefusesShareOverHundredAndSecondArchive() {
        // Shares of 60 and 50 total 110, so save gives exactly one message, and it mentions 100%.
        DynamicObject first = archive("A1", SAVE, 60, 50);
        List<String> messages = messages(run("save", ARCHIVE, first));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("100%"));
        // Lowering the second row to 40 makes the total exactly 100, which must pass.
        first.getDynamicObjectCollection("shareentry").get(1).set("spercent", new BigDecimal("40.00"));
        assertTrue(run("save", ARCHIVE, save(first)).getAllErrorInfo().isEmpty());
        // A2 has the same type and institution as A1, so it is refused with a message naming the
        // institution and A1.
        messages = messages(run("save", ARCHIVE, archive("A2", SAVE, 10)));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("First Bank") && messages.get(0).contains("A1"));
    }

    /** Audit makes the archive effective and audited. */
    @Test
    void auditMakesArchiveEffective() {
        DynamicObject bill = archive("A1", SAVE);
        assertTrue(run("audit", ARCHIVE, bill).isSuccess());
        bill = load(ARCHIVE, bill.getPkValue());
        assertEquals(EFFECTIVE, bill.getString("archivestatus"));
        assertEquals(AUDIT, bill.getString("billstatus"));
    }

    /** Unaudit puts an audited archive back to building and saved. */
    @Test
    void unauditReturnsArchiveToBuilding() {
        // Built directly as audited, and so effective, without running audit.
        DynamicObject bill = archive("A1", AUDIT);
        assertTrue(run("unaudit", ARCHIVE, bill).isSuccess());
        bill = load(ARCHIVE, bill.getPkValue());
        assertEquals(ArchivesStatusEnum.BUILDING.getValue(), bill.getString("archivestatus"));
        assertEquals(SAVE, bill.getString("billstatus"));
    }

    /** The unaudit validator refuses an archive not audited and one that has a change bill, but not another. */
    @Test
    void unauditValidatorRefusesUnauditedAndChangedArchive() {
        // Three archives: one never audited, one audited with a change bill, and one audited
        // without. Only the third may be unaudited.
        DynamicObject saved = archive("A1", SAVE);
        DynamicObject changed = archive("A2", AUDIT);
        changed(changed);
        DynamicObject audited = archive("A3", AUDIT);
        OperationResult result = run("unaudit", ARCHIVE, saved, changed, audited);
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals(List.of(audited.getPkValue()), result.getSuccessPkIds());
        // The refused archive keeps the changing status that the change operation gave it.
        assertEquals(CHANGING, load(ARCHIVE, changed.getPkValue()).getString("archivestatus"));
    }

    /** Change saves a change bill copying the archive, its rows and attachments, and marks the archive changing. */
    @Test
    void changeMakesChangeBillAndMarksArchiveChanging() {
        DynamicObject bill = archive("A1", AUDIT, 40, 30);
        // One attachment on each archive panel; the change bill must copy each one to both its old
        // panel and its current panel.
        attach(ARCHIVE, bill.getPkValue(), "attachmentpanelap", "report");
        attach(ARCHIVE, bill.getPkValue(), "attachmentpanelap1", "deal");
        DynamicObject chg = changed(bill);
        bill = load(ARCHIVE, bill.getPkValue());
        assertEquals(CHANGING, bill.getString("archivestatus"));
        assertEquals(bill.getPkValue(), chg.get("srcbillpk"));
        assertEquals(ARCHIVE, chg.getString("srcbilltype"));
        assertEquals("A1", chg.getString("srcbillno"));
        assertEquals(SAVE, chg.getString("billstatus"));
        assertEquals("old", chg.getString("remark"));
        // Each change bill row points back through srcentryid to the archive row it copies, in the
        // same order.
        assertEquals(shares(bill, "id"), shares(chg, "srcentryid"));
        assertEquals(List.of(40, 30), shares(chg, "spercent"));
        for (String panel : List.of("oldattachmentpanel", "attachmentpanel")) {
            assertEquals(List.of("report"), files(CHG, chg.getPkValue(), panel));
        }
        for (String panel : List.of("oldrelattachmentpanel", "relattachmentpanel")) {
            assertEquals(List.of("deal"), files(CHG, chg.getPkValue(), panel));
        }
    }

    /** The change validator refuses an archive while the change bill has no enabled code rule. */
    @Test
    void changeValidatorRefusesWithoutCodeRule() {
        // Unlike changed(), no code rule is saved, so change is refused, no change bill exists and
        // the status stays effective.
        DynamicObject bill = archive("A1", AUDIT);
        assertEquals(1, run("change", ARCHIVE, bill).getAllErrorInfo().size());
        assertEquals(0, count(CHG, "srcbillpk", bill.getPkValue()));
        assertEquals(EFFECTIVE, load(ARCHIVE, bill.getPkValue()).getString("archivestatus"));
    }

    /**
     * Shared by the change audit and unaudit tests, and needs an archive with at least two share
     * rows. It sets remark to new and row one to 45, marks row two for deletion, and adds report2
     * to the change bill's current panel before saving.
     */
    private DynamicObject edited(DynamicObject bill) {
        attach(ARCHIVE, bill.getPkValue(), "attachmentpanelap", "report");
        attach(ARCHIVE, bill.getPkValue(), "attachmentpanelap1", "deal");
        DynamicObject chg = changed(bill);
        chg.set("remark", "new");
        DynamicObjectCollection rows = chg.getDynamicObjectCollection("shareentry");
        rows.get(0).set("spercent", BigDecimal.valueOf(45));
        rows.get(1).set("changetype", "delete");
        attach(CHG, chg.getPkValue(), "attachmentpanel", "report2");
        return save(chg);
    }

    /** Change audit writes the edits into the archive, drops deleted rows, replaces attachments and keeps a history record. */
    @Test
    void changeAuditWritesChangesIntoArchive() {
        DynamicObject bill = archive("A1", AUDIT, 40, 30);
        // Kept so the test can check that the surviving row keeps its original id.
        Object firstRow = bill.getDynamicObjectCollection("shareentry").get(0).getPkValue();
        DynamicObject chg = edited(bill);
        assertTrue(run("audit", CHG, chg).isSuccess());
        bill = load(ARCHIVE, bill.getPkValue());
        assertEquals(EFFECTIVE, bill.getString("archivestatus"));
        assertEquals("new", bill.getString("remark"));
        // Only the first row is left, because row two was marked delete, and it still has its
        // original id.
        assertEquals(List.of(firstRow), shares(bill, "id"));
        assertEquals(List.of(45), shares(bill, "spercent"));
        // The archive panel now holds the change bill's current attachments: report, copied at
        // change time, plus report2, added in edited().
        assertEquals(List.of("report", "report2"), files(ARCHIVE, bill.getPkValue(), "attachmentpanelap"));
        assertEquals(List.of("deal"), files(ARCHIVE, bill.getPkValue(), "attachmentpanelap1"));
        // get(0) requires the audit to have written at least one history record; an empty result
        // throws rather than failing an assertion.
        DynamicObject history = QueryServiceHelper.query(HISTORY, "version", new QFilter("srcbillpk", "=", bill.getPkValue()).toArray()).get(0);
        assertEquals("DA1", history.getString("version"));
        chg = load(CHG, chg.getPkValue());
        assertEquals(AUDIT, chg.getString("billstatus"));
        // The change bill's entryentity lists changed fields, and the remark row must carry the
        // new value.
        assertTrue(chg.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(r -> "remark".equals(r.getString("fieldname")) && "new".equals(r.getString("newvalue"))));
    }

    /** Change, edit, change audit and change unaudit leave the archive as before the change, changing, with its attachments. */
    @Test
    void changeUnauditRestoresArchiveAsBeforeChange() {
        DynamicObject bill = archive("A1", AUDIT, 40, 30);
        // Includes the id of row two, which the audit deletes and the unaudit must bring back.
        List<Object> rowIds = shares(bill, "id");
        DynamicObject chg = edited(bill);
        assertTrue(run("audit", CHG, chg).isSuccess());
        assertTrue(run("unaudit", CHG, chg).isSuccess());
        bill = load(ARCHIVE, bill.getPkValue());
        // The archive returns to changing, matching its change bill, which is back in saved
        // status.
        assertEquals(CHANGING, bill.getString("archivestatus"));
        assertEquals("old", bill.getString("remark"));
        assertEquals(rowIds, shares(bill, "id"));
        // Both rows come back with their original ids and percentages.
        assertEquals(List.of(40, 30), shares(bill, "spercent"));
        // report2 is gone from the archive, and no history record remains.
        assertEquals(List.of("report"), files(ARCHIVE, bill.getPkValue(), "attachmentpanelap"));
        assertEquals(List.of("deal"), files(ARCHIVE, bill.getPkValue(), "attachmentpanelap1"));
        assertEquals(0, count(HISTORY, "srcbillpk", bill.getPkValue()));
        assertEquals(SAVE, load(CHG, chg.getPkValue()).getString("billstatus"));
    }

    /** The change unaudit validator refuses a change bill that is not the archive's newest. */
    @Test
    void changeUnauditValidatorRefusesOlderChangeBill() {
        // Needs only one share row, since this test edits only the remark.
        DynamicObject bill = archive("A1", AUDIT, 40);
        DynamicObject first = changed(bill);
        first.set("remark", "new");
        assertTrue(run("audit", CHG, save(first)).isSuccess());
        // A second change bill now exists, so first is no longer the archive's newest.
        changed(bill);
        assertEquals(1, run("unaudit", CHG, first).getAllErrorInfo().size());
        // The refused unaudit leaves first audited and the archive's remark at new.
        assertEquals(AUDIT, load(CHG, first.getPkValue()).getString("billstatus"));
        assertEquals("new", load(ARCHIVE, bill.getPkValue()).getString("remark"));
    }

    /** Deleting a change bill puts its archive back to effective and removes the bill. */
    @Test
    void deletePutsArchiveBackToEffective() {
        DynamicObject bill = archive("A1", AUDIT);
        DynamicObject chg = changed(bill);
        assertTrue(run("delete", CHG, chg).isSuccess());
        assertEquals(EFFECTIVE, load(ARCHIVE, bill.getPkValue()).getString("archivestatus"));
        // load gives null here for the deleted change bill.
        assertNull(load(CHG, chg.getPkValue()));
    }
}
