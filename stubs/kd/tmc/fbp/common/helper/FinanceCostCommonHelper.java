// Stand-in for the treasury library: average balance and interest cost of loans (cfm_loanbill) over date ranges.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;

public class FinanceCostCommonHelper {

    /**
     * For each loan the filter matches and each date param: id, region, creditor, drawamount,
     * financetype 0, customtype (the param's scope), avgbalance (drawamount times the days the
     * loan was open in the range over the range's days) and interest (avgbalance times
     * interestrate / 100 times the range's days / 360), the last two in the base currency.
     */
    public static DataSet getAllViewData(FinCostRequest request) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject loan : QueryServiceHelper.query("cfm_loanbill",
                "id,region,creditor,drawamount,interestrate,currency,startintdate,cleardate", request.getFilter().toArray())) {
            for (Object[] dateParam : request.getDateParams()) {
                long rangeDays = days((Date) dateParam[1], (Date) dateParam[2]);
                BigDecimal avgBalance = loan.getBigDecimal("drawamount").multiply(BigDecimal.valueOf(
                        openDays(loan.getDate("startintdate"), loan.getDate("cleardate"), (Date) dateParam[1], (Date) dateParam[2])))
                        .divide(BigDecimal.valueOf(rangeDays), MathContext.DECIMAL64);
                BigDecimal interest = avgBalance.multiply(loan.getBigDecimal("interestrate")).multiply(BigDecimal.valueOf(rangeDays))
                        .divide(BigDecimal.valueOf(36000), MathContext.DECIMAL64);
                rows.add(new Object[]{loan.get("id"), loan.getString("region"), loan.get("creditor"), loan.getBigDecimal("drawamount"),
                        0L, dateParam[0].toString(), avgBalance, interest, loan.get("currency")});
            }
        }
        CollectionInput input = new CollectionInput(RowMetaFactory.createRowMeta(
                new String[]{"id", "region", "creditor", "drawamount", "financetype", "customtype", "avgbalance", "interest", "currency"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.LongType,
                        DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType}), rows);
        try (DataSet dataSet = Algo.create(FinanceCostCommonHelper.class.getName()).createDataSet(new Input[]{input})) {
            return AmountTransHelper.tranDataSetRate(dataSet, request.getViewId(), request.getBaseCurrency(), "currency",
                    Set.copyOf(Arrays.asList("avgbalance", "interest")), request.getDate());
        }
    }

    public static DataSet getFinanceCostDataSet(String algoKey, QFilter filter, String selectFields) {
        return QueryServiceHelper.queryDataSet(algoKey, "cfm_loanbill", selectFields, filter.toArray(), null);
    }

    /**
     * Days of the range, both ends included.
     */
    static long days(Date start, Date end) {
        return ChronoUnit.DAYS.between(toDay(start), toDay(end)) + 1;
    }

    /**
     * Days of the range on which a bill open from start until (not on) clear was open; no clear
     * date means still open.
     */
    static long openDays(Date start, Date clear, Date rangeStart, Date rangeEnd) {
        if (start == null) {
            return 0;
        }
        LocalDate from = toDay(start).isAfter(toDay(rangeStart)) ? toDay(start) : toDay(rangeStart);
        LocalDate to = clear == null || toDay(clear).isAfter(toDay(rangeEnd)) ? toDay(rangeEnd).plusDays(1) : toDay(clear);
        return Math.max(0, ChronoUnit.DAYS.between(from, to));
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
