/*
 * Runs the generation of cooperation data from financial-institution archives end to end and
 * checks what gets saved. Each test builds master data and bills with the make, row, save and run
 * helpers inherited from HostTestBase. It then runs the gencodata operation or
 * ArchiveGenerateCoDataTask on archive bills, each of which pairs a bank category with an
 * organization view, and reads back the one tmbrm_finorg_codata bill per bank. The private fixture
 * method fills the shared fields with one currency, one bank with a domestic and an overseas
 * branch, and a view holding one organization. It must run before account, trans, loan and limit,
 * because those read the fields.
 */
package kd.tmc.tmbrm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.tmbrm.HostTestBase;
import kd.tmc.tmbrm.business.task.ArchiveGenerateCoDataTask;
import kd.tmc.tmbrm.common.enums.FinOrgDataAreaEnum;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;

public class CoDataTest extends HostTestBase {

    /**
     * The archive entity, which is also the object name under which gencodata locks are taken by
     * archive id in MutexServiceHelper.
     */
    private static final String ARCHIVES = "tmbrm_finorg_archives";
    private static final String AUDIT = BillStatusEnum.AUDIT.getValue();
    private static final String DOM = FinOrgDataAreaEnum.DOMESTIC.getValue();
    private static final String OVS = FinOrgDataAreaEnum.OVERSEA.getValue();
    private static final String YEAR = FinOrgDateScopeEnum.YEAR.getValue();
    private static final String LAST = FinOrgDateScopeEnum.LAST_YEAR.getValue();
    private static final String CUR = FinOrgDateScopeEnum.CURRENT.getValue();

    /**
     * Set by fixture. The loader bills use cny for every amount except the dollar transfer, and
     * use org as their company or organization.
     */
    private DynamicObject cny;
    private DynamicObject china;
    private DynamicObject bank;
    private DynamicObject domestic;
    private DynamicObject oversea;
    private DynamicObject view;
    private DynamicObject org;

    /**
     * Each loader writes its figures, by area and scope in ten-thousands, into the saved cooperation data;
     * an archive of another bank in the same view gets only its own bank's.
     */
    @Test
    void gencodataWritesEveryLoadersData() {
        // Amounts are entered in yuan and asserted in ten-thousands, so the 250000 credited today
        // shows up as inamount 25.
        fixture();
        Date now = new Date();
        // There are three real accounts, two domestic and one overseas, plus one virtual account
        // that the expected totals leave out. That gives totalaccount 3, and dicrectaccount 2
        // counts the two accounts with a bank interface.
        account(domestic, true);
        account(domestic, false);
        save("am_accountbank", "bank", domestic, "isvirtual", true, "issetbankinterface", false, "createorg", org);
        account(oversea, true);
        // The domestic transfers are 250000 in and 80000 out today, and 100000 in last year. The
        // balance row asserts 250000 - 80000 + 100000 = 270000, shown as 27, and the settle rows
        // split the same transfers by year into 25/8 and 10/0.
        trans(domestic, now, "250000", "0");
        trans(domestic, now, "0", "80000");
        trans(domestic, lastYear(), "100000", "0");
        trans(oversea, now, "40000", "0");
        // A USD rate of 7, effective last January, turns the 10000 USD credit into 70000. The
        // overseas balance and inflow are therefore 4 + 7 = 11, from two incoming transfers.
        DynamicObject usd = save("bd_currency", "number", "USD");
        save("bd_exrate", "currency", usd, "tocurrency", cny, "rate", new BigDecimal("7"), "effectdate", lastYear());
        save("bei_transdetail", "bank", oversea, "company", org, "bizdate", now, "currency", usd,
                "creditamount", new BigDecimal("10000"), "debitamount", BigDecimal.ZERO);
        // A fixed deposit of 1000000 at 2.5% gives average 100 and income 2.5 (1000000 × 2.5% =
        // 25000) in type 2. The online subscription of 2000000 at 4% gives 200 and 8 in type 5.
        save("cim_deposit", "billstatus", AUDIT, "bizstatus", "subscribe_ed", "tradechannel", "offline", "intdate", lastYear(),
                "investvarieties", save("cim_investvarieties", "investtype", InvestTypeEnum.fixed.getValue()),
                "org", org, "finorginfo", domestic, "amount", new BigDecimal("1000000"), "interestrate", new BigDecimal("2.5"), "currency", cny);
        save("cim_finsubscribe", "billstatus", AUDIT, "finservicestatus", "subscribe_ed", "tradechannel", "online",
                "bebankstatus", BeBillStatusEnum.TS.getValue(), "valuedate", lastYear(), "org", org, "finorginfo", oversea,
                "amount", new BigDecimal("2000000"), "interestrate", new BigDecimal("4"), "currency", cny);
        // The domestic loan was drawn at 3600000 last year and still has 1000000 unpaid. It is
        // asserted as loanamount 360 in the last-year row, and as balance 100 and average 360 in
        // the current row.
        loan("loan", "R1", domestic, "3600000", "1000000", "3.65");
        // The syndicated loan has no creditor, so its banks come from the syndicate rows. The
        // overseas share of 500000 out of 2000000 is a quarter, which gives loanamount 50 and a
        // balance of a quarter of 1000000, that is 25. Bank X belongs to no archived bank.
        DynamicObject sl = loan("sl", "R2", null, "2000000", "1000000", "3.6");
        row(sl, "banksyndicate_entry", "e_bank", oversea, "e_shareamount", new BigDecimal("500000"));
        row(sl, "banksyndicate_entry", "e_bank", save("bd_finorginfo", "number", "X"), "e_shareamount", new BigDecimal("1500000"));
        save(sl);
        // The limits of 5000000 and 1000000 give creditamount 500 and 100. The 1200000 used today
        // counts as credityear 120, and the 300000 used last year counts as creditlastyear 30.
        DynamicObject limit = limit(domestic, "5000000");
        save("cfm_credituse", "creditlimit", limit, "currency", cny, "amount", new BigDecimal("1200000"), "startdate", now);
        save("cfm_credituse", "creditlimit", limit(oversea, "1000000"), "currency", cny, "amount", new BigDecimal("300000"), "startdate", lastYear());
        // Both the domestic investor amount of 1000000 and the 3000000 underwritten by the
        // overseas branch are asserted in the domestic yearly bond row, as 100 and 300.
        DynamicObject bond = make("cfm_loanbill_bond", "billstatus", AUDIT, "org", org, "bizdate", now, "region", "R1", "currency", cny);
        row(bond, "investor_entry", "e_investortype", "bank", "e_investorid", domestic.getPkValue(), "e_investamount", new BigDecimal("1000000"));
        row(bond, "underwriter_entry", "e_underwriter", oversea, "e_underwriteamount", new BigDecimal("3000000"));
        save(bond);
        // A second bank category, whose branch gets its own loan and bond. Its archive in the same
        // view must collect only those amounts, 100 and 200, and none of them may appear in the
        // first bank's rows.
        DynamicObject other = save("bd_bankcate", "number", "B02");
        DynamicObject otherBranch = save("bd_finorginfo", "number", "B02-01", "bank_cate", other, "country", china);
        loan("loan", "R1", otherBranch, "1000000", "1000000", "3.65");
        DynamicObject otherBond = make("cfm_loanbill_bond", "billstatus", AUDIT, "org", org, "bizdate", now, "region", "R1", "currency", cny);
        row(otherBond, "investor_entry", "e_investortype", "bank", "e_investorid", otherBranch.getPkValue(), "e_investamount", new BigDecimal("2000000"));
        save(otherBond);

        // Both archives are generated by one operation call.
        assertTrue(run("gencodata", ARCHIVES, archive(bank, view), archive(other, view)).isSuccess());

        DynamicObject data = coData(bank);
        amounts(data, "totalaccount", 3, "domesticaccount", 2, "overseaaccount", 1, "dicrectaccount", 2);
        amounts(find(data, "depositentry", "depositarea", DOM, "deposittype", "0"), "depositamount", 27);
        amounts(find(data, "depositentry", "depositarea", OVS, "deposittype", "0"), "depositamount", 11);
        amounts(find(data, "depositentry", "depositarea", DOM, "deposittype", "2"), "depositavgamount", 100, "depositincome", "2.5");
        amounts(find(data, "depositentry", "depositarea", OVS, "deposittype", "5"), "depositavgamount", 200, "depositincome", 8);
        amounts(find(data, "loanentry", "loanarea", DOM, "loandatescope", LAST), "loanamount", 360);
        amounts(find(data, "loanentry", "loanarea", DOM, "loandatescope", CUR),
                "loancurbalance", 100, "loanavgbalance", 360, "loancost", "0.0365");
        amounts(find(data, "loanentry", "loanarea", OVS, "loandatescope", LAST), "loanamount", 50);
        amounts(find(data, "loanentry", "loanarea", OVS, "loandatescope", CUR),
                "loancurbalance", 25, "loanavgbalance", 50, "loancost", "0.005");
        amounts(find(data, "creditentry", "creditarea", DOM), "creditamount", 500, "credityear", 120, "creditlastyear", 0);
        amounts(find(data, "creditentry", "creditarea", OVS), "creditamount", 100, "credityear", 0, "creditlastyear", 30);
        amounts(find(data, "bondentry", "bondarea", DOM, "bonddatescope", YEAR), "bondinveamount", 100, "bondconamount", 300);
        amounts(find(data, "settleentry", "settlearea", DOM, "yearscope", YEAR), "inamount", 25, "outamount", 8, "innum", 1, "outnum", 1);
        amounts(find(data, "settleentry", "settlearea", DOM, "yearscope", LAST), "inamount", 10, "outamount", 0, "innum", 1, "outnum", 0);
        amounts(find(data, "settleentry", "settlearea", OVS, "yearscope", YEAR), "inamount", 11, "innum", 2, "outnum", 0);
        // There are only three settle rows, because no overseas transfer falls in last year and so
        // no empty row is written for it.
        assertEquals(3, data.getDynamicObjectCollection("settleentry").size());
        DynamicObject otherData = coData(other);
        amounts(find(otherData, "loanentry", "loanarea", DOM, "loandatescope", LAST), "loanamount", 100);
        amounts(find(otherData, "bondentry", "bondarea", DOM, "bonddatescope", YEAR), "bondinveamount", 200, "bondconamount", 0);
    }

    /**
     * The task generates the listed archives it can lock, skips a locked one and releases its own locks; without ids it takes all.
     */
    @Test
    void taskSkipsLockedArchive() {
        // Three archives share one view. The test itself locks the second archive's id under the
        // same operation key that the task uses.
        DynamicObject viewA = save("bos_org_viewschema", "number", "V01");
        DynamicObject[] banks = new DynamicObject[3];
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            banks[i] = save("bd_bankcate", "number", "B" + i);
            ids[i] = String.valueOf(archive(banks[i], viewA).getPkValue());
        }
        MutexServiceHelper.batchRequest(List.of(ids[1]), ARCHIVES, "gencodata");
        try {
            // The ids text holds an empty item between the two ids. Only the first archive gets
            // data: the locked one is skipped, and the third is not listed.
            new ArchiveGenerateCoDataTask().execute(RequestContext.get(), Map.of("ids", ids[0] + ",," + ids[1]));
            assertEquals(1, codatas(banks[0]).length);
            assertEquals(0, codatas(banks[1]).length);
            assertEquals(0, codatas(banks[2]).length);
            // Asking for both locks again succeeds only for the first id. This shows the task
            // released its own lock while the test's lock on the second archive stayed in place.
            assertEquals(Map.of(ids[0], true, ids[1], false), MutexServiceHelper.batchRequest(List.of(ids[0], ids[1]), ARCHIVES, "gencodata"));
        } finally {
            // Releases both locks so that the later run without ids can reach the second archive.
            MutexServiceHelper.batchRelease(List.of(ids[0], ids[1]), ARCHIVES, "gencodata");
        }
        // An empty parameter map makes the task take every archive, so the second and third banks
        // now get their data.
        new ArchiveGenerateCoDataTask().execute(RequestContext.get(), Map.of());
        assertEquals(1, codatas(banks[1]).length);
        assertEquals(1, codatas(banks[2]).length);
    }

    /**
     * A loader that fails on its data loses only its own part; the others' data is still saved.
     */
    @Test
    void failingLoaderKeepsOthersData() {
        fixture();
        account(domestic, true);
        trans(domestic, new Date(), "50000", "0");
        // A syndicated loan drawn at 0 that still assigns a 500000 share to the domestic branch.
        // Its loan entry is asserted empty, while the account count and the transfers are kept.
        DynamicObject sl = loan("sl", "R1", null, "0", "1000000", "3.6");
        row(sl, "banksyndicate_entry", "e_bank", domestic, "e_shareamount", new BigDecimal("500000"));
        save(sl);

        assertTrue(run("gencodata", ARCHIVES, archive(bank, view)).isSuccess());

        DynamicObject data = coData(bank);
        amounts(data, "totalaccount", 1);
        // 50000 in ten-thousands is 5.
        amounts(find(data, "settleentry", "settlearea", DOM, "yearscope", YEAR), "inamount", 5);
        assertTrue(data.getDynamicObjectCollection("loanentry").isEmpty());
    }

    /**
     * Rows of two branches with the same area and key merge into one row holding their sums.
     */
    @Test
    void rowsOfOneAreaMerge() {
        fixture();
        // A second domestic branch of the same bank. Both limits are in CNY, whose id fixture
        // fixes at 1.
        DynamicObject second = save("bd_finorginfo", "number", "B01-03", "bank_cate", bank, "country", china);
        limit(domestic, "2000000");
        limit(second, "3000000");

        assertTrue(run("gencodata", ARCHIVES, archive(bank, view)).isSuccess());

        DynamicObject data = coData(bank);
        assertEquals(1, data.getDynamicObjectCollection("creditentry").size());
        // The two limits give 2000000 + 3000000 = 5000000, asserted as one row of 500. find
        // compares the currency key as text, so 1L matches a stored id of 1.
        amounts(find(data, "creditentry", "creditarea", DOM, "credcurrency", 1L), "creditamount", 500);
    }

    /**
     * A view with no organizations still saves cooperation data holding only the bank and the view.
     */
    @Test
    void viewWithoutOrganizations() {
        fixture();
        // This view has no bos_org_structure row, so no organization is linked to it, even though
        // the branch has an account and a transfer.
        DynamicObject empty = save("bos_org_viewschema", "number", "V02");
        account(domestic, true);
        trans(domestic, new Date(), "50000", "0");

        assertTrue(run("gencodata", ARCHIVES, archive(bank, empty)).isSuccess());

        DynamicObject data = coData(bank);
        assertEquals(empty.getPkValue(), data.get("orgview"));
        // The count is null rather than zero, meaning no loader wrote it.
        assertNull(data.get("totalaccount"));
        assertTrue(data.getDynamicObjectCollection("settleentry").isEmpty());
        assertTrue(data.getDynamicObjectCollection("depositentry").isEmpty());
    }

    /**
     * The validator asks for the bank and the view, each on its own, and drops the bill.
     */
    @Test
    void validatorMessages() {
        fixture();
        // The three bills lack the view, the bank, or both.
        DynamicObject noBank = save(ARCHIVES, "orgview", view);
        DynamicObject noView = save(ARCHIVES, "finorg", bank);
        DynamicObject neither = save(ARCHIVES, "billno", "DA-3");

        OperationResult result = run("gencodata", ARCHIVES, noBank, noView, neither);

        // Each pair from counts gives the number of this bill's messages that name the financial
        // institution and the number that name the organization view.
        assertEquals(List.of(1L, 0L), counts(result, noBank));
        assertEquals(List.of(0L, 1L), counts(result, noView));
        assertEquals(List.of(1L, 1L), counts(result, neither));
        // No cooperation data is saved for the bank named on the bill that has no view.
        assertEquals(0, codatas(bank).length);
    }

    private void fixture() {
        // The fixed id 1 lets rowsOfOneAreaMerge find the credit row by its currency id.
        cny = save("bd_currency", "id", 1L, "number", "CNY");
        china = save("bd_country", "number", "CN");
        bank = save("bd_bankcate", "number", "B01");
        domestic = save("bd_finorginfo", "number", "B01-01", "bank_cate", bank, "country", china);
        // The overseas branch differs from the domestic one only in its country.
        oversea = save("bd_finorginfo", "number", "B01-02", "bank_cate", bank, "country", save("bd_country", "number", "SG"));
        view = save("bos_org_viewschema", "number", "V01");
        org = save("bos_org", "number", "ORG01");
        // Links the organization to the view. A view without such a row has no organizations.
        save("bos_org_structure", "view", view, "org", org);
    }

    /**
     * Saves an audited archive that pairs a bank category with a view; gencodata runs on these
     * bills.
     */
    private static DynamicObject archive(DynamicObject finorg, DynamicObject orgView) {
        return save(ARCHIVES, "billstatus", AUDIT, "finorg", finorg, "orgview", orgView);
    }

    /**
     * bankInterface sets issetbankinterface, which is the flag the direct-account count follows.
     */
    private void account(DynamicObject branch, boolean bankInterface) {
        save("am_accountbank", "bank", branch, "isvirtual", false, "issetbankinterface", bankInterface, "createorg", org);
    }

    /**
     * Amounts are passed as strings so that exact decimals reach the bill. Credit counts as
     * incoming and debit as outgoing.
     */
    private void trans(DynamicObject branch, Date date, String credit, String debit) {
        save("bei_transdetail", "bank", branch, "company", org, "bizdate", date, "currency", cny,
                "creditamount", new BigDecimal(credit), "debitamount", new BigDecimal(debit));
    }

    /**
     * Saves an audited drawn loan of type loan or sl that starts last year. A null creditor is
     * used for syndicated loans, whose banks sit in syndicate rows. The loan is returned so that
     * rows can be added and it can be saved again.
     */
    private DynamicObject loan(String type, String region, DynamicObject creditor, String draw, String notRepay, String rate) {
        return save("cfm_loanbill", "billstatus", AUDIT, "loantype", type, "org", org, "creditor", creditor, "region", region,
                "currency", cny, "drawtype", "draw", "startintdate", lastYear(), "drawamount", new BigDecimal(draw),
                "notrepayamount", new BigDecimal(notRepay), "interestrate", new BigDecimal(rate));
    }

    /**
     * Saves an audited, open limit whose bank is a bd_finorginfo branch.
     */
    private DynamicObject limit(DynamicObject branch, String total) {
        return save("cfm_creditlimit", "banktype", "bd_finorginfo", "bank", branch, "status", AUDIT, "org", org,
                "isclose", false, "totalamt", new BigDecimal(total), "currency", cny);
    }

    /**
     * Returns January 15 of the previous calendar year, so the date always falls in last year
     * whatever today is. The time of day is kept from now.
     */
    private static Date lastYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR) - 1, Calendar.JANUARY, 15);
        return calendar.getTime();
    }

    /**
     * Loads every cooperation data bill of one bank, across all views.
     */
    private static DynamicObject[] codatas(DynamicObject finorg) {
        return BusinessDataServiceHelper.load("tmbrm_finorg_codata", "id", new QFilter("finorg", "=", finorg.getPkValue()).toArray());
    }

    /**
     * Fails unless the bank has exactly one bill, which also shows the generation did not save a
     * duplicate.
     */
    private static DynamicObject coData(DynamicObject finorg) {
        DynamicObject[] all = codatas(finorg);
        assertEquals(1, all.length);
        return all[0];
    }

    /**
     * keys holds field and value pairs, and both sides are compared as String.valueOf text, so
     * ids, enum values and numbers match whatever their type. The call fails, naming the entry,
     * unless exactly one row matches.
     */
    private static DynamicObject find(DynamicObject data, String entry, Object... keys) {
        List<DynamicObject> rows = data.getDynamicObjectCollection(entry).stream().filter(r -> {
            for (int i = 0; i < keys.length; i += 2) {
                if (!String.valueOf(keys[i + 1]).equals(String.valueOf(r.get((String) keys[i])))) {
                    return false;
                }
            }
            return true;
        }).toList();
        assertEquals(1, rows.size(), entry);
        return rows.get(0);
    }

    /**
     * Takes pairs of field and expected value. compareTo ignores scale, so 2.5 matches a stored
     * 2.50, and the failure message shows the actual value.
     */
    private static void amounts(DynamicObject data, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            String field = (String) fieldsAndValues[i];
            assertEquals(0, new BigDecimal(fieldsAndValues[i + 1].toString()).compareTo(data.getBigDecimal(field)),
                    field + " " + data.get(field));
        }
    }

    /**
     * Returns, for one bill, how many of its error messages contain the word for financial
     * institution and how many contain the word for organization view, in that order.
     */
    private static List<Long> counts(OperationResult result, DynamicObject bill) {
        List<String> messages = result.getAllErrorInfo().stream().filter(e -> bill.getPkValue().equals(e.getPkValue()))
                .map(OperateErrorInfo::getMessage).toList();
        return Stream.of("金融机构", "组织视图").map(w -> messages.stream().filter(m -> m.contains(w)).count()).toList();
    }
}
