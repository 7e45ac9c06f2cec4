/*
 * Runs as a scheduled task that applies the "gencodata" operation to financial-institution archive
 * records that have both finorg and orgview set, optionally narrowed to the ids given in the task
 * parameters. The ids are split into batches; for each batch a mutex is requested under the entity
 * number and operation name, and the operation runs only on the ids returned by the lock-result
 * check. Errors from that check are merged into the batch's result, failures are logged, and the
 * locks are released in a finally block.
 */
package kd.tmc.tmbrm.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description：金融机构档案执行 gencodata 操作的定时任务
 */
public class ArchiveGenerateCoDataTask extends AbstractTask{

    /**
     * Logs through this class's logger: the count of archives found and each failed batch.
     */
    private static final Log logger = LogFactory.getLog(ArchiveGenerateCoDataTask.class);
    /**
     * Batch size for both locking and the operation call; for example 23 matching archives are
     * handled as batches of 10, 10 and 3.
     */
    private static final int PROCESS_BATCH = 10;//每一批处理的条数

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String entityNumber = "tmbrm_finorg_archives";
        QFilter[] filters = new QFilter[]{QFilter.exists("finorg"),QFilter.exists("orgview")};
        if (map.containsKey("ids")) {
            List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
            // "ids" is a comma-separated string such as "101,102"; StringUtils.split drops empty
            // tokens, so "101,,102" also gives [101, 102], while a non-numeric token makes
            // Long.parseLong throw and ends the task before any query.
            List<Long> idList = Arrays.stream(StringUtils.split(map.get("ids").toString(), ",")).map(Long::parseLong).collect(Collectors.toList());
            filterList.add(new QFilter("id", "in", idList));
            filters = filterList.toArray(new QFilter[0]);
        }
        DynamicObject[] data = QueryServiceHelper.query(entityNumber, "id", filters).toArray(new DynamicObject[0]);
        // Nothing matched, so the task ends without logging, locking or calling the operation.
        if (data.length == 0) {
            return;
        }
        logger.info("同步状态参数1" + data.length);
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<DynamicObject> dataList = Arrays.stream(data).collect(Collectors.toList());
        // Lists.partition returns consecutive views of at most PROCESS_BATCH items, the last one
        // possibly shorter.
        List<List<DynamicObject>> dataParts = Lists.partition(dataList, PROCESS_BATCH);
        for (List<DynamicObject> dataPartList : dataParts) {
            DynamicObject[] dataPart = dataPartList.toArray(new DynamicObject[0]);
            List<String> idList = Arrays.stream(dataPart).map(t -> t.get("id")).map(String::valueOf).collect(Collectors.toList());
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityNumber, "gencodata");
            // Receives the shared errors list; the ids it returns are the only ones the operation
            // runs on and the only ones released afterwards.
            List<String> requestIds = MutexServiceHelper.getRequestResultList(dataPart, errors, request);
            try {
                OperationResult result;
                // With no id left after the lock check, the operation is skipped and an empty
                // result is built so the collected errors can still be attached and logged.
                if (requestIds.size() > 0) {
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperateWithoutThrow("gencodata", entityNumber, longIds, OperateOption.create());
                } else {
                    result = new OperationResult();
                }
                // errors is cleared after each batch, so each result carries only its own lock
                // failures, and a failed batch is logged.
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                errors.clear();
                if (!result.isSuccess()) {
                    logger.error("gencodata failed: " + result.getAllErrorInfo().stream()
                            .map(OperateErrorInfo::getMessage).collect(Collectors.joining(";")));
                }
            } finally {
                // Runs even if the operation throws and releases exactly the ids passed to it;
                // nothing is released when none passed the lock check.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, entityNumber, "gencodata");
                }
            }
        }
    }
}
