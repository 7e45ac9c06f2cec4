/*
 * On save of a financial institution archive, checks that shareholding percentages in the share
 * entry add up to no more than 100. It also checks that no other archive exists for the same pair
 * of institution type and institution. The duplicate check queries tmbrm_finorg_archives for one
 * row with that pair. It counts a hit as a duplicate only when that row's bill number differs from
 * the bill being saved, so saving an existing archive again passes.
 */
package kd.tmc.tmbrm.business.validate.archives;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 金融机构档案保存校验器
 */
public class FinOrgArchivesSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("fintype");
        selector.add("finorg");
        selector.add("shareentry");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 当前单据
            DynamicObject finOrgArchive = dataEntity.getDataEntity();
            // 校验持股比例总和是否大于 100%
            DynamicObjectCollection shareEntry = finOrgArchive.getDynamicObjectCollection("shareentry");
            if (EmptyUtil.isNoEmpty(shareEntry)) {
                // Sums spercent over every row, starting from zero: rows of 60 and 45 give 105,
                // which is above 100 and fails; exactly 100 passes.
                BigDecimal sum = shareEntry.stream()
                        .map(e -> e.getBigDecimal("spercent"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sum.compareTo(BigDecimal.valueOf(100.0)) > 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("持股比例之和不能超过100%。",
                                    "FinOrgArchivesSaveValidator_0",
                                    "tmc-tmbrm-business"));
                }
            }
            // 查找相同的档案是否已经存在。（金融机构类型 + 金融机构）
            QFilter qFilter = new QFilter("fintype", "=", finOrgArchive.getDynamicObject("fintype").getPkValue());
            DynamicObject finOrg = finOrgArchive.getDynamicObject("finorg");
            qFilter.and("finorg", "=", finOrg.getPkValue());
            // Fetches only billno, at most one row, with no sort order, so when several archives
            // match, only one of them is compared.
            DynamicObjectCollection existArchives = QueryServiceHelper.query(
                    "tmbrm_finorg_archives",
                    "billno",
                    new QFilter[]{qFilter},
                    "",
                    1
            );
            // 是当前的记录忽略
            if (EmptyUtil.isNoEmpty(existArchives)) {
                DynamicObject existArchive = existArchives.get(0);
                // Equal bill numbers mean the match is this same archive, so no error.
                if (!finOrgArchive.getString("billno").equals(existArchive.getString("billno"))) {
                    // The message names the institution and the bill number of the archive already
                    // holding it.
                    String finOrgName = finOrg.getString("name");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("金融机构“%1$s”已存在档案（档案编号：%2$s）。只能对还没有创建档案的金融机构创建档案，请检查。",
                                    "FinOrgArchivesSaveValidator_1",
                                    "tmc-tmbrm-business"),
                            finOrgName,
                            existArchive.getString("billno"))
                    );
                }
            }
        }
    }
}
