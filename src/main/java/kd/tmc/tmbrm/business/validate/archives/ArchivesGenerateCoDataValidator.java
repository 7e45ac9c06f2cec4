/*
 * Before collaborative data is generated from an archive, checks that the financial institution
 * and the organisation view are both filled in. Each missing field adds its own error, so a single
 * bill can receive two messages.
 */
package kd.tmc.tmbrm.business.validate.archives;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成协同数据时的校验
 */
public class ArchivesGenerateCoDataValidator extends AbstractTmcBizOppValidator{

    /**
     * Adds the fields needed here to the parent's selector so they are loaded before validate
     * runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("finorg");
        selectors.add("orgview");
        selectors.add("datacurrency");
        selectors.add("dataunit");
        return selectors;
    }

    /**
     * Both checks run for every bill, with no early exit.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 单据循环
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 当前单据
            DynamicObject entity = dataEntity.getDataEntity();
            // 金融机构
            if (EmptyUtil.isEmpty(entity.getDynamicObject("finorg")))
                addErrorMessage(dataEntity, ResManager.loadKDString("请输入金融机构。",
                        "ArchivesGenerateCoDataValidator_0",
                        "tmc-tmbrm-business"));
            // 组织视图
            if (EmptyUtil.isEmpty(entity.getDynamicObject("orgview")))
                addErrorMessage(dataEntity, ResManager.loadKDString("请输入组织视图。",
                        "ArchivesGenerateCoDataValidator_1",
                        "tmc-tmbrm-business"));
        }
    }
}
