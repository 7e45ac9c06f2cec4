// Stand-in for the treasury library: converts amounts of a data set into the base currency by bd_exrate records.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlEngine;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AmountTransHelper {

    /**
     * A new data set whose amount fields are multiplied by the rate from the row's currency to the
     * base currency: 1 when they are the same, else the newest rate effective on or before the
     * date (1 when there is none).
     */
    public static DataSet tranDataSetRate(DataSet dataSet, Long viewId, Long baseCurrency, String currencyField,
                                          Set<String> amountFields, Date date) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        List<String> types = new ArrayList<>(Arrays.asList(rowMeta.getSqlTypes()));
        amountFields.forEach(field -> types.set(names.indexOf(field), SqlEngine.DECIMAL));
        Map<Long, BigDecimal> rates = new HashMap<>();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Long currency = row.getLong(currencyField);
            BigDecimal rate = currency == null ? BigDecimal.ONE : rates.computeIfAbsent(currency, c -> getRate(c, baseCurrency, date));
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                BigDecimal amount = amountFields.contains(names.get(i)) ? row.getBigDecimal(names.get(i)) : null;
                values[i] = amount == null ? row.get(names.get(i)) : amount.multiply(rate);
            }
            rows.add(values);
        }
        return new DataSet(SqlEngine.createTable(names, types, rows));
    }

    private static BigDecimal getRate(Long currency, Long baseCurrency, Date date) {
        if (currency.equals(baseCurrency)) {
            return BigDecimal.ONE;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[]{
                new QFilter("currency", "=", currency), new QFilter("tocurrency", "=", baseCurrency),
                new QFilter("effectdate", "<=", date)}, "effectdate desc", 1);
        return rates.isEmpty() ? BigDecimal.ONE : rates.get(0).getBigDecimal("rate");
    }
}
