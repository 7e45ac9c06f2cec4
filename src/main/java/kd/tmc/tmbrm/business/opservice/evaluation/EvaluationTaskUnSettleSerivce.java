/*
 * Sets each task in the batch to the UNSETTLE evaluation status on the entities passed in,
 * whatever status it held before; evaluatestatus is added to the selector so it is loaded.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.EvaluationTaskStatusEnum;

public class EvaluationTaskUnSettleSerivce extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("evaluatestatus");
		return selectors;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		Arrays.stream(dataEntities).forEach(t -> t.set("evaluatestatus", EvaluationTaskStatusEnum.UNSETTLE.getValue()));
	}

}
