/*
 * Builds cooperation data for financial-institution archive bills, grouped by organization view.
 * Each bill with a finorg becomes a FinOrgDataItem, and the items are grouped by view id. For each
 * view, the service fetches the view's organization ids and bank ids and creates one
 * ArchiveDataParam per static loader. It then runs those loaders through the shared executor. Each
 * non-empty loader result goes back to that same loader's processByArea, which fills the view's
 * items. Finally, the co-data of every item is saved in one call. A loader that throws contributes
 * an empty list instead of ending the run.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.compare.concurrent.MultiThreadOperationExecutor;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgAccountBankLoader;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgBondLoader;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgCreditLoader;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgDepositLoader;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgLoanLoader;
import kd.tmc.tmbrm.business.opservice.archives.loader.FinOrgSettleLoader;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;
import kd.tmc.tmbrm.common.model.FinOrgDataItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 档案生成协同数据
 * 根据组织的视图生成协同数据、
 */
public class ArchiveGenerateCoDataService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ArchiveGenerateCoDataService.class);

    /**
     * Shared static loader instances, reused by every call and every view. Each view gets one
     * param per loader.
     */
    private static final IArchiveDataLoader[] DATA_LOADERS = new IArchiveDataLoader[]{
            new FinOrgAccountBankLoader(),
            new FinOrgDepositLoader(),
            new FinOrgLoanLoader(),
            new FinOrgCreditLoader(),
            new FinOrgBondLoader(),
            new FinOrgSettleLoader()
    };

    /**
     * A static executor shared by all instances of this service. It maps each param to a tuple of
     * its loader and the rows that loader returned.
     */
    private static final MultiThreadOperationExecutor<ArchiveDataParam, Tuple<IArchiveDataLoader, List<Object[]>>>
            EXECUTOR = new MultiThreadOperationExecutor<>();

    /**
     * Looked up once when the service instance is created, then passed into every initFinOrgData
     * call.
     */
    private Long chinaId = FinOrgCoDataHelper.getChinaId();

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("finorg");
        selectors.add("orgview");
        selectors.add("datacurrency");
        selectors.add("dataunit");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // One timestamp is taken per run and placed in every param, so all loaders of all views
        // get the same data time.
        final Date dataTime = new Date();
        logger.info("ArchiveGenerateCoDataService at {}", DateUtils.formatString(dataTime, "yyyy-MM-dd HH:mm:ss"));
        //按视图分组
        Map<Long, List<FinOrgDataItem>> itemMap = Arrays.stream(dataEntities)
                .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("finorg")))
                .map(t -> FinOrgCoDataHelper.initFinOrgData(
                        t.getDynamicObject("finorg"),
                        this.chinaId, t.getDynamicObject("orgview").getLong("id")))
                .collect(Collectors.groupingBy(FinOrgDataItem::getOrgViewId));
        // The map is empty when no bill has a finorg; nothing is then saved.
        if (itemMap.isEmpty()) {
            logger.info("not fund org");
            return;
        }

        for (Map.Entry<Long, List<FinOrgDataItem>> entry : itemMap.entrySet()) {
            //视图对应的所有组织
            List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(entry.getKey());
            // A view with no organizations is skipped for loading, but its items are still saved
            // at the end with whatever initFinOrgData filled in.
            if (EmptyUtil.isEmpty(allOrgIds)) {
                continue;
            }
            //目前金融机构映射的都是银行类型，先预防在
            Collection<Long> allBank = FinOrgCoDataHelper.getAllBank(entry.getValue());
            //初始化请求参数
            List<ArchiveDataParam> dataParams = Arrays.stream(DATA_LOADERS)
                    .map(t -> new ArchiveDataParam(t, allBank, allOrgIds, dataTime, entry.getKey()))
                    .collect(Collectors.toList());
            // The loader count is passed as the executor's batch-size argument. Tuples with empty
            // row lists are dropped. Each remaining tuple's own loader fills the items of the
            // current view through processByArea.
            EXECUTOR.doBatchOperation(dataParams, DATA_LOADERS.length, this::doOperation)
                    .stream().filter(t -> CollectionUtils.isNotEmpty(t.item2))
                    .forEach(t -> t.item1.processByArea(entry.getValue(), t.item2));
        }
        logger.info("load data finish");
        // Flattens the items of all views, including skipped views, into one array, so a single
        // save covers the whole run.
        DynamicObject[] dataArr = itemMap.values().stream()
                .flatMap(Collection::stream)
                .map(FinOrgDataItem::getCoData)
                .toArray(DynamicObject[]::new);
        TmcDataServiceHelper.save(dataArr);
        logger.info("save all data");
    }

    /**
     * Runs the loaders of one sub-list of params and pairs each loader with its rows. The result
     * list gets double the input size as its initial capacity.
     */
    private List<Tuple<IArchiveDataLoader, List<Object[]>>> doOperation(List<ArchiveDataParam> list) {
        List<Tuple<IArchiveDataLoader, List<Object[]>>> resList = new ArrayList<>(list.size() * 2);
        for (ArchiveDataParam param : list) {
            List<Object[]> dataList;
            try {
                // Each loader gets its own try block, so a failure in one does not stop the others
                // in the same sub-list.
                dataList = param.getDataLoader().loadPlainData(param);
            } catch (Exception e) {
                logger.error("process loader " + param.getDataLoader().getClass().getName() + " error", e);
                // The failing loader yields an empty list, which the caller filters out before
                // processByArea.
                dataList = Collections.emptyList();
            }
            resList.add(Tuple.create(param.getDataLoader(), dataList));
        }
        return resList;
    }


}
