/*
 * Checks the review of an evaluation report. When the review is not a pass, the rejection entries
 * must exist, and each row must name an evaluation task and carry a rejection opinion. Passed
 * reviews get no further checks. Each problem is reported through addErrorMessage instead of being
 * thrown, so one entity can collect several messages.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EvalReportCheckValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the header result and opinion plus the entry fields that validate reads, so the
		// loaded data holds them.
		List<String> selector = super.getSelector();
		selector.add("ispass");
		selector.add("checkopinion");
		selector.add("entryentity");
		selector.add("entryentity.eval_task");
		selector.add("entryentity.evalorg");
		selector.add("entryentity.rejectopinion");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject check = dataEntity.getDataEntity();

			boolean isPass = check.getBoolean("ispass");
			DynamicObjectCollection entrys = check.getDynamicObjectCollection("entryentity");
			if (!isPass) {
				// 如果审核不通过，驳回内容必填，验证必填项
				if (EmptyUtil.isEmpty(entrys)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("核定不通过时，驳回信息不能为空。", "EvalReportCheckValidator_0",
							"tmc-tmbrm-business", new Object[0]));
					// With no rows there is nothing to check row by row, and one message is enough
					// for this entity.
					continue;
				}
				// Rows are not short-circuited: two rows that each lack a task produce two
				// identical messages.
				for (DynamicObject entry : entrys) {
					String evalTask = entry.getString("eval_task");
					if (EmptyUtil.isEmpty(evalTask)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请选择评价任务。", "EvalReportCheckValidator_1",
								"tmc-tmbrm-business", new Object[0]));
					}
					String rejectOpinion = entry.getString("rejectopinion");
					if (EmptyUtil.isEmpty(rejectOpinion)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请填写驳回意见。", "EvalReportCheckValidator_2",
								"tmc-tmbrm-business", new Object[0]));
					}
				}
			}
		}
	}

}
