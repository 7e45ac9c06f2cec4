/*
 * Loads settlement figures per bank from bank transaction details for the current and the previous
 * year. Credit amounts are income and debit amounts are expense, both converted to base currency,
 * and each comes with a count of its transactions. loadPlainData concatenates the rows for the two
 * scopes, and putRowData writes the rows it receives into the settleentry collection.
 */
package kd.tmc.tmbrm.business.opservice.archives.loader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tmbrm.business.opservice.archives.ArchiveDataParam;
import kd.tmc.tmbrm.business.opservice.archives.IArchiveDataLoader;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;

/**
 * 金融机构业务资料-结算相关数据
 */
public class FinOrgSettleLoader implements IArchiveDataLoader {
    private static final Log logger = LogFactory.getLog(FinOrgSettleLoader.class);

    // 使用金额字段（收入是贷方，支出是借方）
    private static final String[] AMOUNT_FIELD = new String[]{ "debitamount", "creditamount" };
    /**
     * Expressions paired by position with AMOUNT_FIELD, applied to both amount columns after
     * conversion to base currency.
     */
    private static final String[] UNIT_FIELD = FinOrgCoDataHelper.calcFieldExpress(AMOUNT_FIELD);

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + getClass().getName());
        // Only two yearly scopes are loaded; the first result is a new ArrayList, so the second
        // can be appended to it.
        List<Object[]> list = loadTransDetail(param, FinOrgDateScopeEnum.YEAR);
        list.addAll(loadTransDetail(param, FinOrgDateScopeEnum.LAST_YEAR));
        return list;
    }

    @Override
    public int getResultDataIndex() {
        return 3;
    }

    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {
        DynamicObjectCollection list = coData.getDynamicObjectCollection("settleentry");
        // Clearing first makes each call replace the saved entries instead of adding to them.
        list.clear();
        for(Object[] row : dataMap.values()) {
            DynamicObject data = list.addNew();
            int i = 0;
            data.set("settlearea", row[i++]);
            data.set("yearscope", row[i++]);
            data.set("settcurrency", row[i++]);
            data.set("inamount", row[i++]);
            data.set("outamount", row[i++]);
            data.set("innum", row[i++]);
            data.set("outnum", row[i]);
        }
    }

    private List<Object[]> loadTransDetail(ArchiveDataParam param, FinOrgDateScopeEnum dateScopeEnum) {
        // Restricts details to the chosen banks and companies and to the business-date window of
        // the requested scope.
        QFilter[] filters = new QFilter[]{
                new QFilter("bank.id", "in", param.getAllBank()),
                new QFilter("company.id", "in", param.getAllOrgIds()),
                FinOrgCoDataHelper.getDateFilter("bizdate", dateScopeEnum, param.getDataTime())
        };
        // Each detail row contributes 1 to num and 1 to debitnum only when its debit amount is
        // above zero. For example, five rows with two debits give num 5 and debitnum 2. Grouping
        // per bank and currency can leave several rows for one bank, all labelled with the base
        // currency.
        try (DataSet transRows = QueryServiceHelper.queryDataSet(FinOrgAccountBankLoader.class.getName(),
                "bei_transdetail", "bank.id as bank,currency,1 as num, " +
                        "case when debitamount>0 then 1 else 0 end as debitnum, " +
                        "debitamount, creditamount", filters, null);
             DataSet rows = transRows.groupBy(new String[]{ "bank", "currency" })
                     .sum("num").sum("debitnum").sum("debitamount").sum("creditamount").finish();
             DataSet tranDataSetRate = AmountTransHelper.tranDataSetRate(rows,
                     param.getViewId(), param.getBaseCurrency(), "currency", new HashSet<>(Arrays.asList(AMOUNT_FIELD)), param.getDataTime());
             DataSet unitSet = tranDataSetRate.updateFields(AMOUNT_FIELD, UNIT_FIELD)
        ) {
            List<Object[]> resList = new ArrayList<>(10);
            for (Row next : unitSet) {
                Long bank = next.getLong("bank");
                Long num = next.getLong("num");
                Long debitNum = next.getLong("debitnum");
                BigDecimal debitAmount = next.getBigDecimal("debitamount");
                BigDecimal creditAmount = next.getBigDecimal("creditamount");
                // Credit goes in the income position and debit in the expense position. The income
                // count is num minus debitnum, so a row with neither amount above zero counts as
                // income, and a row with both counts as expense only.
                resList.add(new Object[]{ bank, dateScopeEnum.getValue(), param.getBaseCurrency(),
                        creditAmount, debitAmount, num - debitNum, debitNum });
            }
            return resList;
        }
    }
}
