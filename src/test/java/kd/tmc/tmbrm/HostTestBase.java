package kd.tmc.tmbrm;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform for a test: an empty store and a current user before each test.
 */
public abstract class HostTestBase {

    protected static final long USER = 7L;

    @BeforeEach
    void resetHost() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /**
     * A new object with the given field / value pairs, not saved.
     */
    protected static DynamicObject make(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }

    protected static DynamicObject save(String entity, Object... fieldsAndValues) {
        return save(make(entity, fieldsAndValues));
    }

    protected static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Adds a row with the given field / value pairs to the entry.
     */
    protected static DynamicObject row(DynamicObject bill, String entry, Object... fieldsAndValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    protected static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Runs the operation through the host on the stored bills of these objects.
     */
    protected static OperationResult run(String opKey, String entity, DynamicObject... bills) {
        Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate(opKey, entity, pks, OperateOption.create());
    }

    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
