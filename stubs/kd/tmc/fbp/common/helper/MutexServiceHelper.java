// Stand-in for the treasury library: in-memory locks per entity, operation and id.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class MutexServiceHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * Takes each id's lock; true where it was granted, false where another holds it.
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (String id : ids) {
            granted.put(id, LOCKS.add(entity + "/" + operation + "/" + id));
        }
        return granted;
    }

    /**
     * The ids of the bills whose lock was granted; each refused one adds an error to the list.
     */
    public static List<String> getRequestResultList(DynamicObject[] bills, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String id = String.valueOf(bill.getPkValue());
            if (Boolean.TRUE.equals(request.get(id))) {
                ids.add(id);
            } else {
                errors.add(new OperateErrorInfo(bill.getPkValue(),
                        ResManager.loadKDString("The bill %s is locked by another operation.", "MutexServiceHelper_0", "tmc-fbp-common", id)));
            }
        }
        return ids;
    }

    public static void batchRelease(List<String> ids, String entity, String operation) {
        for (String id : ids) {
            LOCKS.remove(entity + "/" + operation + "/" + id);
        }
    }
}
