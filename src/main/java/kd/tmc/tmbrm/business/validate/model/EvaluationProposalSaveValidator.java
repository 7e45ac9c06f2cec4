/*
 * Enforces that, when the sum-weight switch is on, the weights in the evaluation proposal's entry
 * rows add up to exactly 100. validate sums the non-null weights of each entity with a stream
 * reduce and adds an error to that entity on a mismatch. getSelector adds the switch and the entry
 * weight field it reads.
 */
package kd.tmc.tmbrm.business.validate.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 评价方案保存校验
 */
public class EvaluationProposalSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("issumweight");
        selector.add("entryentity");
        selector.add("entryentity.weight");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject entity = extendedData.getDataEntity();
            //启用权重校验时，项目权重之和应为100
            if (entity.getBoolean("issumweight")) {
                Optional<BigDecimal> reduce = entity.getDynamicObjectCollection("entryentity").stream()
                        .filter(Objects::nonNull).map(t -> t.getBigDecimal("weight")).filter(Objects::nonNull).reduce(BigDecimal::add);
                // The Optional is empty when there are no rows or every weight is null, and then
                // no error is raised. compareTo ignores scale, so 100.00 passes, while 40 + 50 =
                // 90 fails.
                if (reduce.isPresent() && BigDecimal.valueOf(100).compareTo(reduce.get()) != 0) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("评价项目权重之和应为100。",
                            "EvaluationProposalSumitValidator_0", "tmc-tmbrm-business"));
                }
            }
        }
    }
}
