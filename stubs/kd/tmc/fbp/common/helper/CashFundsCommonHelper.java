// Stand-in for the treasury library: demand balances per bank, from the bank transactions (bei_transdetail).
package kd.tmc.fbp.common.helper;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;

public class CashFundsCommonHelper {

    /**
     * Columns bank, fundtype ("0", demand) and amount: the sum of credit less debit of the
     * organizations' transactions up to the date, in the base currency.
     */
    public static DataSet getFundDatas(CashFundsRequest request) {
        QFilter[] filters = new QFilter[]{new QFilter("company.id", "in", request.getOrgIds()),
                new QFilter("bizdate", "<=", request.getDate())};
        try (DataSet rows = QueryServiceHelper.queryDataSet(CashFundsCommonHelper.class.getName(), "bei_transdetail",
                "bank.id as bank, '0' as fundtype, currency, coalesce(creditamount, 0) - coalesce(debitamount, 0) as amount", filters, null);
             DataSet sums = rows.groupBy(new String[]{"bank", "fundtype", "currency"}).sum("amount").finish();
             DataSet based = AmountTransHelper.tranDataSetRate(sums, request.getViewId(), request.getBaseCurrency(), "currency",
                     Collections.singleton("amount"), request.getDate())) {
            return based.groupBy(new String[]{"bank", "fundtype"}).sum("amount").finish();
        }
    }
}
