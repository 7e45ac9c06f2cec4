// Stand-in for the treasury library: runs an operation through the host.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /**
     * Throws with the result's messages when it has errors.
     */
    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrObjects, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, pksOrObjects, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n")));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] pksOrObjects, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, pksOrObjects, option);
    }
}
