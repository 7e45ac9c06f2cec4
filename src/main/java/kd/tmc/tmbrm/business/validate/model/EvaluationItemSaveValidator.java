/*
 * Checks an evaluation item before save against two rules. Its maximum score must be positive, and
 * in every scoring rule row the upper bound must not be below the lower bound. getSelector adds
 * the header score and the rule entry fields that validate reads. validate reports errors through
 * addErrorMessage and keeps checking, so one item can collect several messages.
 */
package kd.tmc.tmbrm.business.validate.model;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 评价项目保存校验
 */
public class EvaluationItemSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("maxscore");
        selector.add("ruleentry");
        selector.add("ruleentry.scorefrom");
        selector.add("ruleentry.scoreto");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject evaluationItem = extendData.getDataEntity();
            //项目最高分值必须大于0。该分值取自评分规则中得分的最大值。请检查评分规则分录中的“得分”。
            BigDecimal maxScore = evaluationItem.getBigDecimal("maxscore");
            // A max score of exactly 0 fails, as does a negative one.
            if (maxScore.compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("项目最高分值必须大于0。该分值取自评分规则中得分的最大值。请检查评分规则分录中的“得分”。",
                        "EvaluationItemSaveValidator_04", "tmc-tmbrm-business"));
            }
            //同一评分细则中，“数值从（大于等于）”应该 ≤ “数值至（小于）”
            DynamicObjectCollection ruleEntrys = evaluationItem.getDynamicObjectCollection("ruleentry");
            for (DynamicObject ruleEntry : ruleEntrys) {
                BigDecimal fromScore = ruleEntry.getBigDecimal("scorefrom");
                // An empty bound counts as 0. From 5 with an empty upper bound gives 0 < 5 and
                // fails, while two empty bounds give 0 = 0 and pass.
                if (EmptyUtil.isEmpty(fromScore)) {
                    fromScore = Constants.ZERO;
                }
                BigDecimal toScore = ruleEntry.getBigDecimal("scoreto");
                if (EmptyUtil.isEmpty(toScore)) {
                    toScore = Constants.ZERO;
                }
                // Equal bounds pass. Each failing row adds its own message, so two bad rows
                // produce two identical errors.
                if (toScore.compareTo(fromScore) < 0) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("同一评分细则中，“数值从（大于等于）”应该 ≤ “数值至（小于）”。",
                            "EvaluationItemSaveValidator_03", "tmc-tmbrm-business"));
                }
            }
        }
    }
}
