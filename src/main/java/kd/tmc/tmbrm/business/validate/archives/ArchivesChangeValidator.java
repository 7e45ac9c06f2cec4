/*
 * Before change bills are generated from archives, checks that at least one coding rule is set up
 * for the tmbrm_archives_chg entity.
 */
package kd.tmc.tmbrm.business.validate.archives;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 档案生成变更单时的校验器
 */
public class ArchivesChangeValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取档案变更单的所有编码规则
            CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
            // The lookup does not depend on the bill, so in one batch either every bill gets the
            // error or none does.
            List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity("tmbrm_archives_chg");
            // 判断是否配置档案变更单的编码规则
            if (EmptyUtil.isEmpty(codeRuleList))
                addErrorMessage(dataEntity, ResManager.loadKDString("生成档案变更单失败，请先配置档案变更单的编码规则。",
                        "ArchivesChangeValidator_0",
                        "tmc-tmbrm-business"));
        }
    }
}
