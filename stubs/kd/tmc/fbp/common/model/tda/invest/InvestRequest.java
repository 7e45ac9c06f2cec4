// Stand-in for the treasury library: a request for deposit and subscription figures over date ranges.
package kd.tmc.fbp.common.model.tda.invest;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class InvestRequest {

    private final Date date;
    private final Long baseCurrency;
    private final Long viewId;
    private final List<Object[]> dateParams;
    private final QFilter finSubscribeFilter;
    private final QFilter depositFilter;

    /**
     * Each date param is {scope, start date, end date}.
     */
    public InvestRequest(String algoKey, Date date, Long baseCurrency, Long viewId, List<Object[]> dateParams,
                         QFilter finSubscribeFilter, QFilter depositFilter) {
        this.date = date;
        this.baseCurrency = baseCurrency;
        this.viewId = viewId;
        this.dateParams = dateParams;
        this.finSubscribeFilter = finSubscribeFilter;
        this.depositFilter = depositFilter;
    }

    public Date getDate() {
        return date;
    }

    public Long getBaseCurrency() {
        return baseCurrency;
    }

    public Long getViewId() {
        return viewId;
    }

    public List<Object[]> getDateParams() {
        return dateParams;
    }

    public QFilter getFinSubscribeFilter() {
        return finSubscribeFilter;
    }

    public QFilter getDepositFilter() {
        return depositFilter;
    }
}
