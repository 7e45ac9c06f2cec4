/*
 * Loads bond investment and underwriting amounts per bank for the archive's cooperation data.
 * loadByYear runs two queries on audited bond bills for each of the current year, last year and
 * the year before last. It groups by bank, region and currency, converts the amounts, and appends
 * rows of bank, area, date scope, base currency, investment amount and underwriting amount.
 * processByArea routes to processOwnBankArea, so each item keeps only its own banks' rows without
 * the bank column. putRowData rebuilds bondentry from the merged rows.
 */
package kd.tmc.tmbrm.business.opservice.archives.loader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.tmc.tmbrm.common.enums.FinOrgDataAreaEnum;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;
import kd.tmc.tmbrm.common.model.FinOrgDataItem;

/**
 * 债券
 */
public class FinOrgBondLoader implements IArchiveDataLoader {

    private static final Log logger = LogFactory.getLog(FinOrgBondLoader.class);

    private static final String[] AMOUNT_FIELD = new String[]{"amount"};
    /**
     * The amount column is rewritten in place by updateFields, using the expression that
     * FinOrgCoDataHelper.calcFieldExpress derives from it.
     */
    private static final String[] UNIT_FIELD = FinOrgCoDataHelper.calcFieldExpress(AMOUNT_FIELD);

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + getClass().getName());
        List<Object[]> resList = new ArrayList<>(10);
        // 按当前年，上年，上两年加载投资及包销信息
        loadByYear(param, FinOrgDateScopeEnum.YEAR, resList);
        loadByYear(param, FinOrgDateScopeEnum.LAST_YEAR, resList);
        loadByYear(param, FinOrgDateScopeEnum.YEAR_BEFORE_LAST, resList);

        return resList;
    }

    /**
     * 不分国内、海外
     */
    @Override
    public void processByArea(List<FinOrgDataItem> dataItems, List<Object[]> origin) {
        // Bond area comes from the bill's region, not from the item's domestic or oversea bank
        // lists. Each item receives the loaded rows of its own banks, less the leading bank column.
        IArchiveDataLoader.super.processOwnBankArea(dataItems, origin);
    }

    /**
     * Once the bank column is dropped, the key covers area, date scope and currency. The currency
     * column always holds the base currency, so in effect rows merge per area and date scope.
     */
    @Override
    public int getResultDataIndex() {
        return 3;
    }

    private void loadByYear(ArchiveDataParam param, FinOrgDateScopeEnum dateScopeEnum, List<Object[]> resList) {
        // One bizdate filter for this scope, shared by the investment query and the underwriting
        // query.
        QFilter dateFilter = FinOrgCoDataHelper.getDateFilter("bizdate", dateScopeEnum, param.getDataTime());
        // Investment rows require an audited bill, an investor of type bank or finorg among the
        // requested banks, and an org among the requested orgs.
        QFilter[] filters = new QFilter[]{
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("investor_entry.e_investortype", "in", Arrays.asList("bank", "finorg")),
                new QFilter("investor_entry.e_investorid", "in", param.getAllBank()),
                new QFilter("org.id", "in", param.getAllOrgIds()),
                dateFilter};

        // 投资信息
        try (DataSet investorRows = QueryServiceHelper.queryDataSet(FinOrgCreditLoader.class.getName(), "cfm_loanbill_bond",
                "investor_entry.e_investorid as bank,region,currency,investor_entry.e_investamount as amount", filters, null);
             DataSet rows = investorRows
                     .groupBy(new String[]{"bank", "region", "currency"}).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows, param.getViewId(), param.getBaseCurrency(), "currency",
                     Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)) {
            // Amounts are summed per bank, region and currency and passed to
            // AmountTransHelper.tranDataSetRate with the base currency and data time. They are
            // then rewritten by updateFields, and each row is stored under the base currency.
            for (Row next : unitSet) {
                String region = next.getString("region");
                // Region R1 maps to domestic; any other value, null included, maps to oversea.
                String domestic = "R1".equals(region) ? FinOrgDataAreaEnum.DOMESTIC.getValue() : FinOrgDataAreaEnum.OVERSEA.getValue();
                BigDecimal amount = next.getBigDecimal("amount");
                // The investment amount goes in column 4 with zero underwriting, so the two kinds
                // of amount stay in separate columns.
                resList.add(new Object[]{next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(), amount, BigDecimal.ZERO});
            }
        }

        // 包销信息
        filters = new QFilter[]{
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("underwriter_entry.e_underwriter", "in", param.getAllBank()),
                new QFilter("org.id", "in", param.getAllOrgIds()),
                dateFilter};
        // This query has no investor-type condition and reads the underwriter id; it reuses the
        // same date filter.
        try (DataSet underwriterRows = QueryServiceHelper.queryDataSet(FinOrgCreditLoader.class.getName(), "cfm_loanbill_bond",
                "underwriter_entry.e_underwriter.id as bank,region,currency,underwriter_entry.e_underwriteamount as amount", filters, null);
             DataSet rows = underwriterRows
                     .groupBy(new String[]{"bank", "region", "currency"}).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows, param.getViewId(), param.getBaseCurrency(), "currency",
                     Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)) {
            for (Row next : unitSet) {
                String region = next.getString("region");
                String domestic = "R1".equals(region) ? FinOrgDataAreaEnum.DOMESTIC.getValue() : FinOrgDataAreaEnum.OVERSEA.getValue();
                BigDecimal amount = next.getBigDecimal("amount");
                // The underwriting amount goes in column 5 with zero investment, mirroring the
                // investment rows.
                resList.add(new Object[]{next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(), BigDecimal.ZERO, amount});
            }
        }
    }


    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {

        // Existing rows in bondentry are cleared, so a reload replaces them instead of appending.
        DynamicObjectCollection list = coData.getDynamicObjectCollection("bondentry");
        list.clear();

        // One bondentry row is added per merged key, in the map's iteration order.
        for (Object[] row : dataMap.values()) {
            DynamicObject data = list.addNew();
            // The column order must match the arrays built in loadByYear, less their bank column.
            int i = 0;
            data.set("bondarea", row[i++]);
            data.set("bonddatescope", row[i++]);
            data.set("bondcurrency", row[i++]);
            data.set("bondinveamount", row[i++]);
            // The final column, the underwriting amount, is read without advancing the index.
            data.set("bondconamount", row[i]);
        }
    }
}
