// Stand-in for the platform: makes new bills and loads stored ones as copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The select fields are not needed here: a load always returns the whole object.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject[] load(Object[] pks, String entity) {
        return loadFromCache(pks, entity).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return DataStore.load(entity, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        // No cache is kept in this stub: each call just runs loadSingle against the store, whereas
        // the platform method reads through its business-data cache.
        return loadSingle(entity, selectFields, filters);
    }

    /**
     * The found objects by pk; pks with no object are left out.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        // Here too the store is read afresh on every call, with no cache behind it.
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = DataStore.load(entity, pk);
            if (object != null) {
                objects.put(pk, object);
            }
        }
        return objects;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        DataStore.load(entity, filters).forEach(o -> objects.put(o.getPkValue(), o));
        return objects;
    }
}
