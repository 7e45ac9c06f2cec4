// Stand-in for the platform: saves objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /**
     * Ids given to new headers and entry rows are set on the objects passed.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        return DataStore.save(objects);
    }
}
