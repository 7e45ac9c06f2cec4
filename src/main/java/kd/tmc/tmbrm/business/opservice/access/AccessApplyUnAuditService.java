/*
 * Undoes the archive side effects when access applications are unaudited. Through the bill tracker
 * it finds downstream bill ids of tmbrm_access_apply, then queries those ids in
 * tmbrm_finorg_archives. Only archive rows whose billstatus is the saved value are deleted. Each
 * stage returns early when it yields nothing, so the method deletes nothing on empty input, on no
 * downstream links, or on no matching archive rows.
 */
package kd.tmc.tmbrm.business.opservice.access;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccessApplyUnAuditService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 根据单据关系找到下游单据
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // Application ids are de-duplicated before the lookup. The result maps keys to sets of
        // target ids, and only the id sets are used below.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("tmbrm_access_apply", Arrays.stream(dataEntities).map(v -> v.getLong("id")).distinct().toArray(Long[]::new));
        if (null == targetBills || targetBills.isEmpty()) {
            return;
        }
        // Merges the id sets of all keys into one set, so an id reached from several keys is
        // queried once.
        Set<Long> bizBillIds = targetBills.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 找到下游单据是否是口袋单据，且口袋单据的单据状态是否为暂存
        DynamicObjectCollection archivesBills = QueryServiceHelper.query("tmbrm_finorg_archives", "id,billstatus",
                new QFilter[]{new QFilter("id", "in", bizBillIds)});
        if (EmptyUtil.isEmpty(archivesBills)) {
            return;
        }
        // Keeps only rows in the saved status. For example, if the query returns three rows and
        // two carry the saved status, only those two ids are deleted.
        Set<Long> delIds = archivesBills.stream().filter(v -> BillStatusEnum.SAVE.getValue().equals(v.getString("billstatus")))
                .map(v -> v.getLong("id"))
                .collect(Collectors.toSet());
        // The delete is skipped when no queried archive is in the saved status.
        if(EmptyUtil.isNoEmpty(delIds)){
            // 将口袋单据删除
            DeleteServiceHelper.delete("tmbrm_finorg_archives", new QFilter[]{new QFilter("id","in",delIds)});
        }
    }
}
