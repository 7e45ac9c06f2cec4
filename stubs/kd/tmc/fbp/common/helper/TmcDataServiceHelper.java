// Stand-in for the treasury library: loads, checks and saves bills in the in-memory store.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads return whole copies; the select fields are not needed here.
 */
public class TmcDataServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Ignores selectFields, unlike the library, which loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }

    /**
     * Reads the store directly with no cache, unlike the library's cached load.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return BusinessDataServiceHelper.loadFromCache(pks, entity);
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }
}
