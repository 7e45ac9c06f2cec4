package kd.tmc.tmbrm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Reads the evaluation items of an evaluation proposal.
 */
public class EvalTaskHelper {

    /**
     * The proposal's item rows, in entry order; each row names its item in "item".
     */
    public static DynamicObjectCollection getProposalItemEntry(long proposalId) {
        DynamicObject proposal = TmcDataServiceHelper.loadSingleFromCache(proposalId, "tmbrm_evaluateproposal");
        return proposal.getDynamicObjectCollection("entryentity");
    }

    /**
     * The full evaluation items the rows name, by pk.
     */
    public static Map<Object, DynamicObject> getEvalItemsByIds(DynamicObjectCollection rows) {
        Object[] itemIds = rows.stream().map(t -> t.getDynamicObject("item").getPkValue()).toArray();
        return TmcDataServiceHelper.loadFromCache(itemIds, "tmbrm_evaluationitem");
    }
}
