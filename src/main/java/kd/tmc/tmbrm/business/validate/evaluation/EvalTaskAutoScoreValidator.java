/*
 * Guards re-running automatic scoring on an evaluation task. From the task it follows the schedule
 * to its proposal and loads the proposal's item rows and their items through EvalTaskHelper. It
 * then requires at least one item whose evaluation method is automatic, and requires a financial
 * institution on every task entry row. Both checks run for every entity and add their messages
 * independently.
 */
package kd.tmc.tmbrm.business.validate.evaluation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;
import kd.tmc.tmbrm.common.helper.EvalTaskHelper;

public class EvalTaskAutoScoreValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schedule");
        selector.add("entryentity.finorg");
        // Requests score columns item0 through item49, fifty fields in all, alongside the schedule
        // and the institution.
        selector.addAll(IntStream.range(0, 50).boxed().map(t -> "entryentity.item" + t).collect(Collectors.toList()));
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 判断所选的评价任务中是否有自动评分的评价项目，没有就直接过滤掉
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject task = dataEntity.getDataEntity();
            DynamicObject schedule = task.getDynamicObject("schedule");
            DynamicObject proposal = schedule.getDynamicObject("evalproposal");
            DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposal.getLong("id"));
            Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);
            boolean hasAutoScoreItem = false;
            // Each row's item reference is replaced by the loaded item from itemMap, keyed by
            // primary key, because the method field is read from that loaded copy. The loop stops
            // at the first automatic item.
            for (DynamicObject itemDO : itemList) {
                DynamicObject item = itemDO.getDynamicObject("item");
                item = itemMap.get(item.getPkValue());
                String evaMethod = item.getString("evamethod");
                if (EvalMethodEnum.AUTO.getValue().equals(evaMethod)) {
                    hasAutoScoreItem = true;
                    break;
                }
            }
            if (!hasAutoScoreItem) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("评价任务中有自动评分的评价项目，才允许重新自动评分。", "EvalTaskAutoScoreValidator_0",
                        "tmc-tmbrm-business", new Object[0]));
            }
            DynamicObjectCollection entrys = task.getDynamicObjectCollection("entryentity");
            for(int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject finOrg = entry.getDynamicObject("finorg");
                if (EmptyUtil.isEmpty(finOrg)) {
                    // The placeholder receives i + 1, so the first row is reported as row 1.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请先选择金融机构评价分录第%s行金融机构。", "EvalTaskAutoScoreValidator_1",
                            "tmc-tmbrm-business", new Object[0]), i + 1));
                }
            }
        }
    }
}
