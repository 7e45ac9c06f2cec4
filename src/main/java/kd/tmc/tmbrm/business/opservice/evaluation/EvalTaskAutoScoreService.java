/*
 * Auto-scores evaluation tasks: each task is handed to EvalTaskAutoScoreHelper, which works on the
 * task's entry rows, and all tasks are then saved together. The selector loads the fields the
 * scoring reads and writes, including fifty numbered item columns.
 */
package kd.tmc.tmbrm.business.opservice.evaluation;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.helper.EvalTaskAutoScoreHelper;

/**
 * @Description 评估任务自动评分
 */
public class EvalTaskAutoScoreService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schedule");
        selector.add("entryentity");
        selector.add("org");
        selector.add("finorgtype");
        selector.add("entryentity.finorg");
        // range(0, 50) excludes 50, so this adds entryentity.item0 through entryentity.item49,
        // fifty columns in all.
        selector.addAll(IntStream.range(0, 50).boxed().map(t -> "entryentity.item" + t).collect(Collectors.toList()));
        selector.add("entryentity.detailscore_tag");
        selector.add("entryentity.totalscore");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject task : dataEntities) {
            EvalTaskAutoScoreHelper.autoScore(task);
        }
        // A single save covers every task in the batch, after all of them have been scored.
        SaveServiceHelper.save(dataEntities);
    }
}
