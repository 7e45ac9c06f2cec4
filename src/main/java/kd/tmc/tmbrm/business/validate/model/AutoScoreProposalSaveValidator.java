/*
 * Rejects saving an automatic scoring scheme whose score way is condition-based but whose
 * condition entry has no rows. getSelector lists the two fields that validate reads. validate
 * checks each entity on its own and adds an error message to that entity rather than throwing.
 */
package kd.tmc.tmbrm.business.validate.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.ScoreWayEnum;

/**
 * 自动评分方案保存校验
 */
public class AutoScoreProposalSaveValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Extends the inherited selector rather than replacing it, so fields the base class asks
        // for stay in the list.
        List<String> selector = super.getSelector();
        selector.add("scoreway");
        selector.add("conditionentry");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity :extendedDataEntities){
            DynamicObject autoScoreProposal = dataEntity.getDataEntity();
            String scoreWay = autoScoreProposal.getString("scoreway");
            // Only the condition score way is checked. Any other scoreway value, including null,
            // skips the entry check, because equals is called on the enum value and not on
            // scoreway.
            if (ScoreWayEnum.CONDITION.getValue().equals(scoreWay)) {//条件取值,记录行数为0，提示未填写条件分录
                DynamicObjectCollection conditionEntry = autoScoreProposal.getDynamicObjectCollection("conditionentry");
                if (EmptyUtil.isEmpty(conditionEntry)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("按条件取值分录至少有一行记录。",
                            "AutoScoreProposalSaveValidator_0", "tmc-tmbrm-business"));
                }
            }
        }
    }
}
