/*
 * Loads loan figures per bank from audited loan bills for the financial-institution archive. It
 * loads drawn amounts for three yearly scopes, the outstanding balance for the current scope, and
 * interest cost with average daily balance from the finance-cost view. Ordinary loans and
 * syndicated loans each add rows of the same eight-column shape to one list: bank, area, date
 * scope, base currency, drawn amount, interest, average balance, current balance. Syndicated
 * figures are credited to each participating bank in proportion to its share amount. putRowData
 * then writes the value columns into the loanentry collection in that order.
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
import kd.tmc.fbp.common.helper.FinanceCostCommonHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.tmbrm.business.opservice.archives.ArchiveDataParam;
import kd.tmc.tmbrm.business.opservice.archives.IArchiveDataLoader;
import kd.tmc.tmbrm.common.enums.FinOrgDataAreaEnum;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;
import kd.tmc.tmbrm.common.model.FinOrgDataItem;

import org.apache.commons.lang3.StringUtils;

/**
 * 金融机构业务资料-贷款相关数据
 */
public class FinOrgLoanLoader implements IArchiveDataLoader {

    private static final Log logger = LogFactory.getLog(FinOrgLoanLoader.class);

    // 使用金额字段
    private static final String[] AMOUNT_FIELD = new String[]{ "amount" };
    /**
     * Expressions paired by position with AMOUNT_FIELD; updateFields rewrites the amount column
     * with them after it has been converted to base currency.
     */
    private static final String[] UNIT_FIELD = FinOrgCoDataHelper.calcFieldExpress(AMOUNT_FIELD);
    // 利息成本字段
    private static final String[] RATE_FIELD = new String[]{ "avgbalance", "interest" };
    /**
     * Paired by position with RATE_FIELD, so avgbalance and interest are rewritten by the first
     * and second expression respectively.
     */
    private static final String[] UNIT_RATE = FinOrgCoDataHelper.calcFieldExpress(RATE_FIELD);

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + getClass().getName());
        // The list returned by loadAmount is a new ArrayList, so the later results can be appended
        // to it; amount rows for every scope come before the cost rows.
        List<Object[]> list = loadAmount(param, FinOrgDateScopeEnum.YEAR);
        list.addAll(loadAmount(param, FinOrgDateScopeEnum.LAST_YEAR));
        list.addAll(loadAmount(param, FinOrgDateScopeEnum.YEAR_BEFORE_LAST));
        list.addAll(loadAmount(param, FinOrgDateScopeEnum.CURRENT));
        list.addAll(loadLoanCost(param));
        return list;
    }

    @Override
    public void processByArea(List<FinOrgDataItem> dataItems, List<Object[]> origin) {
        // Each item receives the loaded rows of its own banks, less the leading bank column.
        IArchiveDataLoader.super.processOwnBankArea(dataItems, origin);
    }

    @Override
    public int getResultDataIndex() {
        return 3;
    }

    @Override
    public String getDataUniqKey(Object[] data) {
        // Joins the first three entries of the given array with colons, so entries a, b, c give
        // the key "a:b:c" and rows sharing them collide; a null entry throws on toString.
        return StringUtils.joinWith(":", data[0].toString(), data[1].toString(), data[2].toString());
    }

    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {
        // Fields are set in the column order of the arrays built in loadAmount and addToList, less
        // their bank column.
        // Reordering either side shifts every value into the wrong field.
        DynamicObjectCollection list = coData.getDynamicObjectCollection("loanentry");
        // Clearing first makes each call replace the entries rather than append to those already
        // saved.
        list.clear();
        for(Object[] row : dataMap.values()) {
            DynamicObject data = list.addNew();
            int i = 0;
            data.set("loanarea", row[i++]);
            data.set("loandatescope", row[i++]);
            data.set("loancurrency", row[i++]);
            data.set("loanamount", row[i++]);
            data.set("loancost", row[i++]);
            data.set("loanavgbalance", row[i++]);
            data.set("loancurbalance", row[i]);
        }
    }

    /**
     *  贷款提款金额及当前余额
     */
    private List<Object[]> loadAmount(ArchiveDataParam param, FinOrgDateScopeEnum dateScopeEnum) {
        List<Object[]> resList = new ArrayList<>(10);
        // The CURRENT scope switches both the filter (loans still open) and the summed column
        // (unpaid balance) instead of a date window on drawn amounts.
        boolean isCurrentAmount = FinOrgDateScopeEnum.CURRENT == dateScopeEnum;
        // 普通贷款
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("loantype", "=", "loan"));
        filters.add(new QFilter("org.id", "in", param.getAllOrgIds()));
        filters.add(new QFilter("creditor", "in", param.getAllBank()));
        if (isCurrentAmount) {
            // 当期金额
            filters.add(new QFilter("cleardate", ">", param.getDataTime()).or(QFilter.isNull("cleardate")));
        } else {
            // 年度数据
            filters.add(FinOrgCoDataHelper.getDateFilter("startintdate", dateScopeEnum, param.getDataTime()));
        }
        String amountField = isCurrentAmount ? "notrepayamount" : "drawamount";

        // Rows are grouped per bank, region and currency before conversion, so a bank with loans
        // in two currencies yields two rows, both labelled with the base currency.
        try (DataSet loanRows = QueryServiceHelper.queryDataSet(FinOrgLoanLoader.class.getName(),
                "cfm_loanbill", "creditor.id as bank,region,currency," + amountField + " as amount", filters.toArray(new QFilter[0]), null);
             DataSet rows = loanRows.groupBy(new String[]{ "bank", "region", "currency" }).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows,
                     param.getViewId(), param.getBaseCurrency(), "currency", Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)
        ) {
            for (Row next : unitSet) {
                String region = next.getString("region");
                // Only region "R1" is domestic; any other value, including null, falls to
                // overseas.
                String domestic = "R1".equals(region) ? FinOrgDataAreaEnum.DOMESTIC.getValue() : FinOrgDataAreaEnum.OVERSEA.getValue();
                BigDecimal amount = next.getBigDecimal("amount");
                // The current scope fills only the last column (loancurbalance), and yearly scopes
                // fill only the fifth (loanamount); the other value columns stay zero.
                if (isCurrentAmount) {
                    resList.add(new Object[]{ next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(),
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, amount });
                } else {
                    resList.add(new Object[]{ next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(),
                            amount, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
                }
            }
        }

        // 银团贷款
        filters.clear();
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("loantype", "=", "sl"));
        filters.add(new QFilter("org.id", "in", param.getAllOrgIds()));
        // Syndicated bills are matched on a participating bank in the syndicate entries rather
        // than on the creditor.
        filters.add(new QFilter("banksyndicate_entry.e_bank.id", "in", param.getAllBank()));
        if (isCurrentAmount) {
            // 当期金额
            filters.add(new QFilter("drawtype", "!=", "closeout"));
        } else {
            // 年度数据
            filters.add(FinOrgCoDataHelper.getDateFilter("startintdate", dateScopeEnum, param.getDataTime()));
        }
        // The unpaid balance is split by share: unpaid 600, bank share 300 and drawn 1000 give 600
        // * 300 / 1000 = 180 for that bank; yearly scopes take the share amount as it is.
        String amountSelect = isCurrentAmount
                ? "notrepayamount * banksyndicate_entry.e_shareamount / drawamount as amount"
                : "banksyndicate_entry.e_shareamount as amount";

        try (DataSet slLoanRows = QueryServiceHelper.queryDataSet(FinOrgLoanLoader.class.getName(),
                "cfm_loanbill", "banksyndicate_entry.e_bank.id as bank,region,currency," + amountSelect, filters.toArray(new QFilter[0]), null);
             DataSet rows = slLoanRows.groupBy(new String[]{"bank", "region", "currency"}).sum("amount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows,
                     param.getViewId(), param.getBaseCurrency(), "currency", Collections.singleton("amount"), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)
        ) {
            for (Row next : unitSet) {
                String region = next.getString("region");
                String domestic = "R1".equals(region) ? FinOrgDataAreaEnum.DOMESTIC.getValue() : FinOrgDataAreaEnum.OVERSEA.getValue();
                BigDecimal amount = next.getBigDecimal("amount");
                if (isCurrentAmount) {
                    resList.add(new Object[]{ next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(),
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, amount });
                } else {
                    resList.add(new Object[]{ next.getLong("bank"), domestic, dateScopeEnum.getValue(), param.getBaseCurrency(),
                            amount, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
                }
            }
        }

        return resList;
    }

    /**
     * 贷款利息成本及日均余额
     */
    private List<Object[]> loadLoanCost(ArchiveDataParam param) {
        List<Object[]> resList = new ArrayList<>(16);

        // 年度数据
        List<Object[]> yearDateList = FinOrgCoDataHelper.getTdaDateListParam(param.getDataTime(), new FinOrgDateScopeEnum[] {
                FinOrgDateScopeEnum.YEAR, FinOrgDateScopeEnum.LAST_YEAR, FinOrgDateScopeEnum.YEAR_BEFORE_LAST });
        // 当期数据
        List<Object[]> curDateList = FinOrgCoDataHelper.getTdaDateListParam(param.getDataTime(), new FinOrgDateScopeEnum[] {
                FinOrgDateScopeEnum.CURRENT });

        // 普通贷款
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("org", "in", param.getAllOrgIds()))
                .and(new QFilter("loantype", "=", "loan"))
                .and(new QFilter("creditor", "in", param.getAllBank()));

        // 普通年度数据
        loadOrdinary(param, filter, yearDateList, resList);
        // 普通当期数据
        filter.and(new QFilter("cleardate", ">", param.getDataTime()).or(QFilter.isNull("cleardate")));
        // The current-scope pass reuses the ordinary filter with the open-loan condition and the
        // current date list.
        loadOrdinary(param, filter, curDateList, resList);

        // 银团贷款
        filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("org", "in", param.getAllOrgIds()))
                .and(new QFilter("loantype", "=", "sl"));

        // 银团年度数据
        loadSlLoan(param, filter, yearDateList, resList);
        // 银团当期数据
        filter = filter.and(new QFilter("cleardate", ">", param.getDataTime())
                .or(QFilter.isNull("cleardate")));
        loadSlLoan(param, filter, curDateList, resList);
        return resList;
    }

    private void loadOrdinary(ArchiveDataParam param, QFilter filter, List<Object[]> dateList, List<Object[]> resList) {
        FinCostRequest request = new FinCostRequest(FinOrgLoanLoader.class.getName(), param.getDataTime(),
                param.getBaseCurrency(), param.getViewId(), dateList, filter);
        // Grouping keeps customtype, which addToList places in the date-scope column, so results
        // for different scopes stay apart.
        try (DataSet ordinaryRows = FinanceCostCommonHelper.getAllViewData(request)
                    .groupBy(new String[]{ "creditor", "region", "customtype" })
                    .sum("avgbalance").sum("interest").finish();
             DataSet unitSet = ordinaryRows.updateFields(RATE_FIELD, UNIT_RATE)
        ) {
            addToList(resList, unitSet, param);
        }
    }

    private void loadSlLoan(ArchiveDataParam param, QFilter filter, List<Object[]> dateList, List<Object[]> resList) {
        FinCostRequest request = new FinCostRequest(FinOrgLoanLoader.class.getName(), param.getDataTime(),
                param.getBaseCurrency(), param.getViewId(), dateList, filter);
        // The bank restriction applies only to the syndicate-entry query inside splitBankcateData,
        // not to the view request.
        QFilter slFilter = new QFilter("banksyndicate_entry.e_bank.id", "in", param.getAllBank()).and(filter);
        // The split runs before grouping, so creditor already holds the participating bank when
        // rows are summed per bank.
        try (DataSet slRows = FinanceCostCommonHelper.getAllViewData(request);
             DataSet slFilterRows = splitBankcateData(slFilter, slRows).groupBy(new String[] {"creditor", "region", "customtype"})
                     .sum("avgbalance").sum("interest").finish();
             DataSet unitSet = slFilterRows.updateFields(RATE_FIELD, UNIT_RATE)
        ) {
            addToList(resList, unitSet, param);
        }
    }

    private void addToList(List<Object[]> resList, DataSet costRows, ArchiveDataParam param) {
        for (Row row : costRows) {
            String region = row.getString("region");
            String domestic = "R1".equals(region) ? FinOrgDataAreaEnum.DOMESTIC.getValue() : FinOrgDataAreaEnum.OVERSEA.getValue();
            // Cost rows fill only interest and average balance; both amount columns are zero so
            // merged rows keep the figures from loadAmount separate.
            resList.add(new Object[]{ row.get("creditor"), domestic, row.get("customtype"), param.getBaseCurrency(),
                    BigDecimal.ZERO, row.get("interest"), row.get("avgbalance"), BigDecimal.ZERO });
        }
    }

    /**
     * Expands financing rows of syndicated bills into one row per participating bank and scales
     * their cost figures by that bank's share of the drawn amount.
     */
    public static DataSet splitBankcateData(QFilter filter, DataSet result) {
        // Only rows with financetype 0 pass on to the join; all others are dropped.
        result = result.filter("financetype = 0");

        // One row per bill and syndicate entry, holding the participating bank and its share
        // amount.
        DataSet slLoanDataSet = FinanceCostCommonHelper.getFinanceCostDataSet("FinanceCostDataHelper.querySlDataSet", filter,
                "id,banksyndicate_entry.e_bank.id as ebank,banksyndicate_entry.e_shareamount as edrawamount");

        String[] fieldNames = result.getRowMeta().getFieldNames();
        // Joining on bill id repeats each cost row once per matching entry, so a bill with three
        // participating banks yields three rows.
        result = result.join(slLoanDataSet).on("id", "id").select(fieldNames, new String[]{ "ebank", "edrawamount" }).finish();

        // Example: avgbalance 1000, interest 50, drawamount 2000 and share 500 give creditor =
        // ebank, avgbalance 250, interest 12.5 and drawamount 500; rows with no share amount keep
        // their values.
        result = result.updateFields(new String[]{ "creditor", "avgbalance", "interest", "drawamount" },
                new String[]{ "case when edrawamount is null then creditor else ebank end",
                        "case when edrawamount is null then avgbalance else avgbalance * (edrawamount / drawamount) end",
                        "case when edrawamount is null then interest else interest * (edrawamount / drawamount) end",
                        "case when edrawamount is null then drawamount else edrawamount end" });
        return result;
    }
}
