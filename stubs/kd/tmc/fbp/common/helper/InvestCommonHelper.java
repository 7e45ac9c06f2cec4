// Stand-in for the treasury library: average principal of deposits (cim_deposit) and subscriptions (cim_finsubscribe).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;

public class InvestCommonHelper {

    /**
     * For each deposit and subscription the request's filters match and each date param: bank,
     * investtype ("finance" for a subscription), expectrate (the bill's rate) and avgprinciple
     * (amount times the days the bill was open in the range over the range's days, in the base
     * currency).
     */
    public static DataSet getAllViewData(InvestRequest request) {
        List<DynamicObject> bills = new ArrayList<>(QueryServiceHelper.query("cim_deposit",
                "finorginfo as bank, investvarieties.investtype as investtype, interestrate, amount, currency, intdate as startdate, cleardate",
                request.getDepositFilter().toArray()));
        bills.addAll(QueryServiceHelper.query("cim_finsubscribe",
                "finorginfo as bank, '" + InvestTypeEnum.finance.getValue() + "' as investtype, interestrate, amount, currency, valuedate as startdate, cleardate",
                request.getFinSubscribeFilter().toArray()));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (Object[] dateParam : request.getDateParams()) {
                long openDays = FinanceCostCommonHelper.openDays(bill.getDate("startdate"), bill.getDate("cleardate"), (Date) dateParam[1], (Date) dateParam[2]);
                BigDecimal avgPrinciple = bill.getBigDecimal("amount").multiply(BigDecimal.valueOf(openDays))
                        .divide(BigDecimal.valueOf(FinanceCostCommonHelper.days((Date) dateParam[1], (Date) dateParam[2])), MathContext.DECIMAL64);
                rows.add(new Object[]{bill.get("bank"), bill.getString("investtype"), bill.getBigDecimal("interestrate"), avgPrinciple, bill.get("currency")});
            }
        }
        CollectionInput input = new CollectionInput(RowMetaFactory.createRowMeta(
                new String[]{"bank", "investtype", "expectrate", "avgprinciple", "currency"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType}), rows);
        try (DataSet dataSet = Algo.create(InvestCommonHelper.class.getName()).createDataSet(new Input[]{input})) {
            return AmountTransHelper.tranDataSetRate(dataSet, request.getViewId(), request.getBaseCurrency(), "currency",
                    Collections.singleton("avgprinciple"), request.getDate());
        }
    }
}
