/*
 * Carries what one archive data loader needs for one organization view: the loader itself, the
 * bank ids, the view's organization ids, a shared timestamp and the view id.
 * ArchiveGenerateCoDataService builds one instance per loader per view with the five-argument
 * constructor and passes it to that loader's loadPlainData. The base currency starts at 1L and
 * changes only through its setter, because the constructor leaves it at that default.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ArchiveDataParam {

    // 数据加载器
    private IArchiveDataLoader dataLoader;
    // 所有银行类型
    private Collection<Long> allBank;
    // 所有的组织id
    private List<Long> allOrgIds;
    // 数据时间戳
    private Date dataTime;
    // 视图id
    private Long viewId;
    // 本币
    private Long baseCurrency = 1L;

    public ArchiveDataParam() {
    }

    /**
     * The collections are stored as given, not copied. In ArchiveGenerateCoDataService, all params
     * of one view share the same allBank and allOrgIds objects.
     */
    public ArchiveDataParam(IArchiveDataLoader dataLoader, Collection<Long> allBank, List<Long> allOrgIds, Date dataTime, Long viewId) {
        this.dataLoader = dataLoader;
        this.allBank = allBank;
        this.allOrgIds = allOrgIds;
        this.dataTime = dataTime;
        this.viewId = viewId;
    }

    public IArchiveDataLoader getDataLoader() {
        return dataLoader;
    }

    public void setDataLoader(IArchiveDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    public Collection<Long> getAllBank() {
        return allBank;
    }

    public void setAllBank(Collection<Long> allBank) {
        this.allBank = allBank;
    }

    public List<Long> getAllOrgIds() {
        return allOrgIds;
    }

    public void setAllOrgIds(List<Long> allOrgIds) {
        this.allOrgIds = allOrgIds;
    }

    public Date getDataTime() {
        return dataTime;
    }

    public void setDataTime(Date dataTime) {
        this.dataTime = dataTime;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(Long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }
}
