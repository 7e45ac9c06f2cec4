/*
 * Validates saving an evaluation task against the items of the proposal linked through its
 * schedule. Proposal entry i corresponds to score column item{i} on each task row.
 * getConditionIndex finds which of those columns belong to extra-add or extra-subtract items, and
 * checkRowTip then requires a plus or minus explanation on any row that has a nonzero score in
 * them. Tasks without a schedule or proposal are skipped. The method also writes a default zero
 * list into rows whose detailscore_tag is blank, so it changes data as well as checking it.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class EvaluationTaskSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("schedule");
		selector.add("schedule.evalproposal");
		selector.add("entryentity");
		selector.add("entryentity.finorg");
		selector.addAll(IntStream.range(0, 50).boxed().map(t -> "entryentity.item" + t).collect(Collectors.toList()));
		selector.add("entryentity.plusinfo");
		selector.add("entryentity.minusinfo");
		selector.add("entryentity.detailscore_tag");

		return selector;
	}

	/**
	 * 校验保存的数据
	 *
	 * @param dataEntity
	 *            提交数据
	 * @throws KDBizException
	 *             校验业务异常
	 */
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

		for (ExtendedDataEntity extendedData : dataEntity) {

			DynamicObject taskEntity = extendedData.getDataEntity();

			// 没有评价计划时跳过
			if (!taskEntity.containsProperty("schedule")) {
				continue;
			}
			DynamicObject schedule =  taskEntity.getDynamicObject("schedule");
			if (EmptyUtil.isEmpty(schedule) || !schedule.containsProperty("evalproposal")) {
				continue;
			}

			DynamicObject proposal = taskEntity.getDynamicObject("schedule.evalproposal");
			// The proposal is reloaded from cache by primary key to reach its full entry rows.
			proposal = TmcDataServiceHelper.loadSingleFromCache(proposal.getPkValue(), "tmbrm_evaluateproposal");

			DynamicObjectCollection itemList = proposal.getDynamicObjectCollection("entryentity");
			Object[] itemIds = itemList.stream().map(t -> t.getDynamicObject("item").getPkValue()).toArray();

			// itemMap is keyed by primary key and lets getConditionIndex read each item's
			// extraaddorsub.
			Map<Object, DynamicObject> itemMap = TmcDataServiceHelper.loadFromCache(itemIds, "tmbrm_evaluationitem");

			List<Integer> plusList = getConditionIndex(itemList, itemMap, t -> "extraadd".equals(t.getString("extraaddorsub")));
			List<Integer> minusList = getConditionIndex(itemList, itemMap, t -> "extrasub".equals(t.getString("extraaddorsub")));

			DynamicObjectCollection rowList = taskEntity.getDynamicObjectCollection("entryentity");
			checkRowTip(rowList, plusList, "plusinfo", extendedData, ResManager.loadKDString("第%1$s行，金融机构[%2$s]：属性为额外加分项目的评价项目的评分大于0时，" +
					"必须填写额外加分说明。", "EvaluationTaskSaveValidator_0", "tmc-tmbrm-business", new Object[0]));
			checkRowTip(rowList, minusList, "minusinfo", extendedData, ResManager.loadKDString("第%1$s行，金融机构[%2$s]：属性为额外减分项目的评价项目的评分大于0时，" +
					"必须填写额外减分说明。", "EvaluationTaskSaveValidator_1", "tmc-tmbrm-business", new Object[0]));


			// Joins one "0" per proposal item with commas; with three items the result is "0,0,0".
			String defaultZero = StringUtils.join(itemList.stream().map(t -> "0").collect(Collectors.toList()), ",");
			for (DynamicObject row : rowList) {
				if (EmptyUtil.isBlank(row.getString("detailscore_tag"))) {
					row.set("detailscore_tag", defaultZero);
				}
			}
		}
	}

	/**
	 * 获取满足查询逻辑的索引值
	 *
	 * @param itemList 添加的项目行
	 * @param itemMap 缓存的项目
	 * @param preFun 判断条件
	 * @return 项目行的索引值
	 */
	private List<Integer> getConditionIndex(DynamicObjectCollection itemList, Map<Object, DynamicObject> itemMap, Predicate<DynamicObject> preFun) {
		int len = itemList.size();
		List<Integer> resList = new ArrayList<>(len);
		// The returned positions are proposal entry indices, which checkRowTip turns into field
		// names such as item2.
		for (int i = 0; i < len; i++) {
			DynamicObject object = itemList.get(i).getDynamicObject("item");
			object = itemMap.get(object.getPkValue());
			if (preFun.test(object)) {
				resList.add(i);
			}
		}
		return resList;
	}

	/**
	 * 校验评分大于0时的 额外加扣分说明
	 *
	 * @param rowList 评价分录行
	 * @param idxList 需要校验的索引值
	 * @param infoField 需要校验的额外加扣分字段
	 * @param extendedData 数据包
	 * @param tip 提示信息
	 */
	private void checkRowTip(DynamicObjectCollection rowList,
							 List<Integer> idxList, String infoField,
							 ExtendedDataEntity extendedData, String tip) {
		if (EmptyUtil.isEmpty(idxList)) {
			// With no item of this kind, no row can need the explanation.
			return;
		}
		for (int i = 0; i < rowList.size(); i++) {
			DynamicObject row = rowList.get(i);
			String info = row.getString(infoField);
			// A filled explanation satisfies the row whatever its scores are.
			if (EmptyUtil.isNotBlank(info)) {
				continue;
			}
			// 未填写说明时，任一加扣分项目评分不为0即报错，每行只提示一次
			for (Integer idx : idxList) {
				// Any nonzero score counts, negative ones included. With indices [1, 3], a row
				// where item1 = 0, item3 = 5 and the explanation is blank gets one message, and
				// the break prevents a second message for the same row.
				if (row.getBigDecimal("item" + idx).compareTo(BigDecimal.ZERO) != 0) {
					// The row number is 1-based, and the second placeholder is the institution's
					// name in the current locale.
					this.addErrorMessage(extendedData, String.format(tip, i + 1, row.getLocaleString("finorg.name").getLocaleValue()));
					break;
				}
			}
		}
	}

}
