/*
 * Validates saving an evaluation schedule by checking two date pairs and, when weights are set per
 * organization, that the entry weights total 100. Each failing rule adds its own message, so one
 * schedule can collect up to three errors.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.tmbrm.common.enums.EvalOrgWeightEnum;

public class EvalScheduleSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("fromdate");
		selector.add("todate");
		selector.add("evaldate");
		selector.add("finishdate");
		selector.add("entryentity");
		selector.add("evalorgwgt");
		selector.add("entryentity.evaluateorgwgt");
		return selector;
	}

	/**
	 * 校验保存的数据
	 *
	 * @param dataEntities
	 *            提交数据
	 * @throws KDBizException
	 *             校验业务异常
	 */
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject evalSchedule = dataEntity.getDataEntity();
			Date evalDate = evalSchedule.getDate("evaldate");
			Date finishDate = evalSchedule.getDate("finishdate");
			// Equal dates pass here; only a finish date strictly before the evaluation date is
			// rejected.
			if (finishDate.before(evalDate)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“预计完成日期”应大于等于“评价日期”。",
						"EvalScheduleSaveValidator_0", "tmc-tmbrm-business", new Object[0]));
			}

			Date evalFromDate = evalSchedule.getDate("fromdate");
			Date evalToDate = evalSchedule.getDate("todate");
			// Unlike the check above, equal values fail because a compareTo result of 0 counts as
			// an error, so the period must have a positive length.
			if (evalToDate.compareTo(evalFromDate) <= 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“评价期间至”应大于“评价期间从”。",
						"EvalScheduleSaveValidator_1", "tmc-tmbrm-business", new Object[0]));
			}

			DynamicObjectCollection entries = evalSchedule.getDynamicObjectCollection("entryentity");
			String evalOrgWeight = evalSchedule.getString("evalorgwgt");
			// 选取组织：评价组织权重之和=100%
			if (EvalOrgWeightEnum.ORG.getValue().equals(evalOrgWeight)) {
				// Adds every row's weight, starting from zero. Rows of 40, 35 and 25 sum to 100
				// and pass; rows of 40 and 35 sum to 75 and fail.
				BigDecimal sum = entries.stream().map(e -> e.getBigDecimal("evaluateorgwgt"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				// compareTo ignores scale, so a total of 100.00 is accepted.
				if (sum.compareTo(BigDecimal.valueOf(100)) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("评价组织权重之和应为100%。", "EvalScheduleSaveValidator_2",
									"tmc-tmbrm-business", new Object[0]));
				}
			}

		}

	}
}
