// Stand-in for the treasury library: a request for loan cost figures over date ranges.
package kd.tmc.fbp.common.model.tda.finance;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FinCostRequest {

    private final Date date;
    private final Long baseCurrency;
    private final Long viewId;
    private final List<Object[]> dateParams;
    private final QFilter filter;

    /**
     * Each date param is {scope, start date, end date}.
     */
    public FinCostRequest(String algoKey, Date date, Long baseCurrency, Long viewId, List<Object[]> dateParams, QFilter filter) {
        this.date = date;
        this.baseCurrency = baseCurrency;
        this.viewId = viewId;
        this.dateParams = dateParams;
        this.filter = filter;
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

    public QFilter getFilter() {
        return filter;
    }
}
