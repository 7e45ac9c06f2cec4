// Stand-in for the treasury library: a request for the funds of some organizations on a date.
package kd.tmc.fbp.common.model.cash;

import java.util.Date;
import java.util.List;

public class CashFundsRequest {

    private final List<Long> orgIds;
    private final Date date;
    private final Long baseCurrency;
    private final Long viewId;

    public CashFundsRequest(String algoKey, List<Long> orgIds, boolean includeVirtual, Date date, Long baseCurrency, Long viewId) {
        this.orgIds = orgIds;
        this.date = date;
        this.baseCurrency = baseCurrency;
        this.viewId = viewId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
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
}
