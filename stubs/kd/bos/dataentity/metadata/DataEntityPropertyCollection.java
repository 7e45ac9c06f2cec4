// Stand-in for the platform: the properties an entity type has learned, in the order it learned them.
package kd.bos.dataentity.metadata;

import java.util.concurrent.CopyOnWriteArrayList;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
