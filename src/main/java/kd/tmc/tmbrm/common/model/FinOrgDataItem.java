package kd.tmc.tmbrm.common.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One archive's work item: the cooperation data it fills and the branch ids of its bank, split
 * into domestic and oversea.
 */
public class FinOrgDataItem {

    // 组织视图id
    private final Long orgViewId;
    // 合作数据
    private final DynamicObject coData;
    // 国内分支行id
    private final List<Long> domesticIds;
    // 海外分支行id
    private final List<Long> overseaIds;

    /**
     * An item of the view, its cooperation data bill and its branch ids.
     */
    public FinOrgDataItem(Long orgViewId, DynamicObject coData, List<Long> domesticIds, List<Long> overseaIds) {
        this.orgViewId = orgViewId;
        this.coData = coData;
        this.domesticIds = domesticIds;
        this.overseaIds = overseaIds;
    }

    /**
     * The id of the archive's organization view.
     */
    public Long getOrgViewId() {
        return orgViewId;
    }

    /**
     * The tmbrm_finorg_codata bill the loaders fill.
     */
    public DynamicObject getCoData() {
        return coData;
    }

    /**
     * Ids of the bank's branches in China.
     */
    public List<Long> getDomesticIds() {
        return domesticIds;
    }

    /**
     * Ids of the bank's other branches.
     */
    public List<Long> getOverseaIds() {
        return overseaIds;
    }
}
