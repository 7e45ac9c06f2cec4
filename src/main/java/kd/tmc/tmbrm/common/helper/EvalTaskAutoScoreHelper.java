package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tmbrm.common.enums.EvalMethodEnum;

/**
 * Scores the auto-scored items of an evaluation task.
 */
public class EvalTaskAutoScoreHelper {

    /**
     * Fills column itemN of each task row for every auto-scored proposal item N, then the row's
     * detail scores and total. The task is not saved.
     */
    public static void autoScore(DynamicObject task) {
        DynamicObject proposal = task.getDynamicObject("schedule.evalproposal");
        DynamicObjectCollection itemList = EvalTaskHelper.getProposalItemEntry(proposal.getLong("id"));
        Map<Object, DynamicObject> itemMap = EvalTaskHelper.getEvalItemsByIds(itemList);
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemMap.get(itemList.get(i).getDynamicObject("item").getPkValue());
            if (!EvalMethodEnum.AUTO.getValue().equals(item.getString("evamethod"))) {
                continue;
            }
            DynamicObject autoProposal = TmcDataServiceHelper.loadSingleFromCache(
                    item.getDynamicObject("autoscoreproposal").getPkValue(), "tmbrm_autoscoreproposal");
            DynamicObjectCollection conditions = autoProposal.getDynamicObjectCollection("conditionentry");
            for (DynamicObject row : rows) {
                row.set("item" + i, getScore(item, conditions, row.getLong("finorg")));
            }
        }
        // 汇总明细分及总分
        for (DynamicObject row : rows) {
            List<String> scores = new ArrayList<>(itemList.size());
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < itemList.size(); i++) {
                BigDecimal score = row.getBigDecimal("item" + i);
                scores.add(score.toPlainString());
                total = total.add(score);
            }
            row.set("detailscore_tag", String.join(",", scores));
            row.set("totalscore", total);
        }
    }

    /**
     * The score of the rule range holding the institution's condition value; zero when the
     * institution has no condition or no range holds the value.
     */
    private static BigDecimal getScore(DynamicObject item, DynamicObjectCollection conditions, long finOrgId) {
        DynamicObject condition = conditions.stream()
                .filter(t -> t.getLong("finorg") == finOrgId).findFirst().orElse(null);
        if (condition == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = condition.getBigDecimal("value");
        return item.getDynamicObjectCollection("ruleentry").stream()
                .filter(t -> t.getBigDecimal("scorefrom").compareTo(value) <= 0 && value.compareTo(t.getBigDecimal("scoreto")) < 0)
                .map(t -> t.getBigDecimal("score"))
                .findFirst().orElse(BigDecimal.ZERO);
    }
}
