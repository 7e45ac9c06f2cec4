/*
 * Requires a termination opinion; each entity whose endopinion is empty gets one error message.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EvalTerminateValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// endopinion is the only field validate reads, so it is the only one added here.
		List<String> selector = super.getSelector();
		selector.add("endopinion");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject terminate = dataEntity.getDataEntity();
			if (EmptyUtil.isEmpty(terminate.getString("endopinion"))) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请填写终止意见。", "EvalTerminateValidator_0", "tmc-tmbrm-business", new Object[0]));
			}
		}
	}
}
