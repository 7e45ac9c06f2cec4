/*
 * Builds the credit rows of a financial-institution archive: for each bank, the total of its
 * audited, unclosed credit limits and the credit used under audited limits in three year scopes.
 * loadPlainData first sums limit totals from cfm_creditlimit, then calls loadByYear once per scope
 * to join usage from cfm_credituse back to each limit's bank. Every figure goes through rate
 * translation to the base currency and then through the calcFieldExpress expressions. Each emitted
 * row has six slots (bank, currency, total, current year, last year, year before last), and only
 * one amount slot is filled. putRowData writes map values of that layout into creditentry in the
 * same order.
 */
package kd.tmc.tmbrm.business.opservice.archives.loader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tmbrm.business.opservice.archives.ArchiveDataParam;
import kd.tmc.tmbrm.business.opservice.archives.IArchiveDataLoader;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;

public class FinOrgCreditLoader implements IArchiveDataLoader {

    private static final Log logger = LogFactory.getLog(FinOrgCreditLoader.class);

    /**
     * This is the column rewritten by updateFields; UNIT_FIELD holds the matching expressions from
     * FinOrgCoDataHelper.calcFieldExpress, paired by position.
     */
    private static final String[] AMOUNT_FIELD = new String[]{"amount"};

    private static final String[] UNIT_FIELD = FinOrgCoDataHelper.calcFieldExpress(AMOUNT_FIELD);

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + this.getClass().getName());
        List<Object[]> resList = new ArrayList<>(10);
        QFilter[] filters = new QFilter[]{
                new QFilter("banktype", "=", "bd_finorginfo"),
                new QFilter("bank.id", "in", param.getAllBank()),
                new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("org.id", "in", param.getAllOrgIds()),
                new QFilter("isclose", "=", "0")
        };
        // Totals are summed per bank and currency before translation, so a bank with limits in two
        // currencies yields two rows here, both labelled with the base currency and each holding
        // one translated total.
        try (DataSet creditRows = QueryServiceHelper.queryDataSet(FinOrgCreditLoader.class.getName(), "cfm_creditlimit", "bank.id as bank,currency,totalamt as amount", filters, null);
             DataSet rows = creditRows.groupBy(new String[]{"bank", "currency"}).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows, param.getViewId(), param.getBaseCurrency(), "currency", Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)) {
            for (Row next : unitSet) {
                Long bank = next.getLong("bank");
                BigDecimal amount = next.getBigDecimal("amount");
                resList.add(new Object[]{bank, param.getBaseCurrency(), amount, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            }
        }
        // Unlike the totals query, this one has no isclose condition, so usage recorded against
        // closed limits still counts toward the yearly figures.
        filters = new QFilter[]{
                new QFilter("banktype", "=", "bd_finorginfo"),
                new QFilter("bank.id", "in", param.getAllBank()),
                new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("org.id", "in", param.getAllOrgIds())
        };
        try (DataSet limitRows = QueryServiceHelper.queryDataSet(FinOrgCreditLoader.class.getName(), "cfm_creditlimit", "id,bank.id as bank", filters, null)) {
            // The first two scopes get copies, so the original set is left for the last scope to
            // use.
            loadByYear(limitRows.copy(), FinOrgDateScopeEnum.YEAR, param, resList);
            loadByYear(limitRows.copy(), FinOrgDateScopeEnum.LAST_YEAR, param, resList);
            loadByYear(limitRows, FinOrgDateScopeEnum.YEAR_BEFORE_LAST, param, resList);
        }
        return resList;
    }

    @Override
    public int getResultDataIndex() {
        // Position 2 of each row array holds the total credit limit amount.
        return 2;
    }

    /**
     * Sums usage per credit limit and currency within the scope's startdate window and joins it on
     * id = creditlimit to find the bank. It then re-sums per bank and currency, translates and
     * rescales, and appends one row per result with the amount in the slot for the scope.
     */
    private void loadByYear(DataSet limitRows, FinOrgDateScopeEnum dateScopeEnum, ArchiveDataParam param, List<Object[]> resList) {
        try (DataSet yearUse = QueryServiceHelper.queryDataSet(FinOrgCreditLoader.class.getName(), "cfm_credituse", "creditlimit,currency,amount",
                FinOrgCoDataHelper.getDateFilter("startdate", dateScopeEnum, param.getDataTime()).toArray(), null)
                .groupBy(new String[]{"creditlimit", "currency"}).sum("amount").finish();
             DataSet rows = limitRows.join(yearUse).on("id", "creditlimit")
                     .select(new String[]{"bank"}, new String[]{"currency", "amount"})
                     .finish().groupBy(new String[]{"bank", "currency"}).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows, param.getViewId(), param.getBaseCurrency(), "currency", Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)) {
            for (Row next : unitSet) {
                Long bank = next.getLong("bank");
                BigDecimal amount = next.getBigDecimal("amount");
                Object[] row;
                // YEAR maps to index 3, LAST_YEAR to index 4, and any other scope (here
                // YEAR_BEFORE_LAST) to index 5. For example, 200 used last year becomes {bank,
                // base, 0, 0, 200, 0}.
                switch (dateScopeEnum) {
                    case YEAR:
                        row = new Object[]{bank, param.getBaseCurrency(), BigDecimal.ZERO, amount, BigDecimal.ZERO, BigDecimal.ZERO};
                        break;
                    case LAST_YEAR:
                        row = new Object[]{bank, param.getBaseCurrency(), BigDecimal.ZERO, BigDecimal.ZERO, amount, BigDecimal.ZERO};
                        break;
                    default:
                        row = new Object[]{bank, param.getBaseCurrency(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, amount};
                        break;
                }
                resList.add(row);
            }
        }
    }

    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {
        // Existing entries are dropped first, so each call rebuilds the entry list wholly from
        // dataMap. Map keys are ignored, and each value needs at least six elements in the
        // loadPlainData order.
        DynamicObjectCollection list = coData.getDynamicObjectCollection("creditentry");
        list.clear();
        for (Object[] row : dataMap.values()) {
            DynamicObject data = list.addNew();
            int i = 0;
            data.set("creditarea", row[i++]);
            data.set("credcurrency", row[i++]);
            data.set("creditamount", row[i++]);
            data.set("credityear", row[i++]);
            data.set("creditlastyear", row[i++]);
            data.set("creditnextyear", row[i]);
        }
    }
}
