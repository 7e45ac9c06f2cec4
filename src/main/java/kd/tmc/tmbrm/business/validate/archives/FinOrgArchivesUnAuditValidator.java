/*
 * Lets a financial institution archive be unaudited only when its status is audited and no archive
 * change bill lists it as a source. One query loads the change bills for every archive number in
 * the batch, and the results are indexed by srcbillno before each bill is checked. When no change
 * bill exists for any of them, the method returns before the status check, so no bill in that
 * batch gets an error here.
 */
package kd.tmc.tmbrm.business.validate.archives;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 金融机构档案反审核时的校验器
 */
public class FinOrgArchivesUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 档案编码列表
        Set<String> archiveNumbers = Arrays.stream(dataEntities)
                .map(v -> v.getDataEntity().getString("billno"))
                .collect(Collectors.toSet());
        // 档案变更单列表
        DynamicObjectCollection changeRecords =
                QueryServiceHelper.query(
                        "tmbrm_archives_chg",
                        "srcbillno",
                        new QFilter[]{new QFilter("srcbillno", "in", archiveNumbers)}
                );
        // 为空直接返回
        if (EmptyUtil.isEmpty(changeRecords)) return;
        // map化（同一档案可能有多张变更单）
        Map<String, DynamicObject> changeRecordsMap = changeRecords.stream()
                .collect(Collectors.toMap(
                        v -> v.getString("srcbillno"),
                        v -> v,
                        (existing, replacement) -> replacement));
        // 单据级校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finOrgArchive = dataEntity.getDataEntity();
            // A null result means this archive has no change bill.
            DynamicObject changeRecord = changeRecordsMap.get(finOrgArchive.getString("billno"));
            String billstatus = finOrgArchive.getString("billstatus");
            // 单据状态为已审核，并且变更记录为空才能反审核
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus) || !EmptyUtil.isEmpty(changeRecord))
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("反审核失败，只有单据状态为“已审核”且没有变更记录的档案才能操作反审核。",
                                "FinOrgArchivesUnAuditValidator_0",
                                "tmc-tmbrm-business"));
        }
    }
}
