// Stand-in for the platform: the operation host, running the module's operations as operations.properties lists them.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Validators run first, in order; a bill with any message is dropped and its messages go into the
 * result. The rest go through each service's beforeProcess and process, the host's own part of a
 * standard key, the save (or delete), and afterProcess. A "push:" line converts bills instead.
 */
public class OperationServiceHelper {

    private static final Properties OPERATIONS = new Properties();
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            OPERATIONS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the operation on the bills of those pks, or on the objects given.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrObjects, OperateOption option) {
        // option is never read in this stub, whereas the platform passes it on to the operation
        // and its plug-ins, which can read the variables set on it.
        String line = OPERATIONS.getProperty(entity + "." + opKey);
        if (line == null) {
            throw new KDBizException("No operation " + opKey + " on " + entity);
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : pksOrObjects) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : DataStore.load(entity, item);
            if (bill != null) {
                bills.add(bill);
            }
        }
        OperationResult result = new OperationResult();
        if (line.startsWith("push:")) {
            push(line, entity, bills, result);
            return result;
        }
        List<ExtendedDataEntity> valid = bills.stream().map(ExtendedDataEntity::new).collect(Collectors.toList());
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String className : line.split(",")) {
            Object plugin = newInstance(className.trim());
            if (plugin instanceof AbstractTmcBizOppValidator) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) plugin;
                validator.validate(valid.toArray(new ExtendedDataEntity[0]));
                for (Tuple<ExtendedDataEntity, String> message : validator.getMessages()) {
                    result.addErrorInfo(new OperateErrorInfo(message.item1.getDataEntity().getPkValue(), message.item2));
                    valid.remove(message.item1);
                }
            } else {
                services.add((AbstractTmcBizOppService) plugin);
            }
        }
        DynamicObject[] objects = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (objects.length == 0) {
            return result;
        }
        for (AbstractTmcBizOppService service : services) {
            service.beforeProcess(valid);
        }
        for (AbstractTmcBizOppService service : services) {
            service.process(objects);
        }
        String status = STATUS.get(opKey);
        for (DynamicObject object : objects) {
            if (status != null && object.containsProperty("billstatus")) {
                object.set("billstatus", status);
            }
        }
        if ("delete".equals(opKey)) {
            DataStore.delete(entity, valid.stream().map(v -> v.getDataEntity().getPkValue()).collect(Collectors.toList()));
        } else {
            DataStore.save(objects);
        }
        for (AbstractTmcBizOppService service : services) {
            service.afterProcess(objects);
        }
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + className + ": " + e);
        }
    }

    /**
     * "push:target:from>to,..." makes one saved target bill of each source bill, with the same
     * fields and entries, the listed fields renamed, and a source-to-target link.
     */
    private static void push(String line, String entity, List<DynamicObject> bills, OperationResult result) {
        String[] parts = line.split(":", 3);
        Map<String, String> renames = new HashMap<>();
        for (String rename : parts[2].split(",")) {
            String[] names = rename.split(">");
            renames.put(names[0].trim(), names[1].trim());
        }
        for (DynamicObject source : bills) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(parts[1]);
            source.getValues().forEach((name, value) -> {
                String targetName = renames.getOrDefault(name, name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(targetName);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject newRow = rows.addNew();
                        row.getValues().forEach((field, fieldValue) -> {
                            if (!"id".equals(field)) {
                                newRow.set(field, fieldValue);
                            }
                        });
                    }
                } else if (!"id".equals(name) && !"modifytime".equals(name)) {
                    target.set(targetName, value);
                }
            });
            target.set("billstatus", "A");
            DataStore.save(new DynamicObject[]{target});
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
            link.set("srcentity", entity);
            link.set("srcid", source.getPkValue());
            link.set("tgtentity", parts[1]);
            link.set("tgtid", target.getPkValue());
            DataStore.save(new DynamicObject[]{link});
            result.getSuccessPkIds().add(target.getPkValue());
        }
    }
}
