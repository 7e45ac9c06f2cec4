// Stand-in for the platform: entity types kept one per name, learning a property when it is first set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final transient DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    /**
     * The one type of that name.
     */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    /**
     * The type of that name when some object of it was ever made, else null.
     */
    public static DynamicObjectType find(String name) {
        return TYPES.get(name);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    /**
     * Registers the property on first use and records what kind of value it holds.
     */
    public synchronized DynamicProperty learn(String propertyName, Object value) {
        DynamicProperty property = getProperty(propertyName);
        if (property == null) {
            property = new DynamicProperty(propertyName);
            properties.add(property);
        }
        if (value instanceof DynamicObjectCollection) {
            property.entryType = ((DynamicObjectCollection) value).getDynamicObjectType().getName();
        } else if (value instanceof DynamicObject) {
            property.refType = ((DynamicObject) value).getDataEntityType().getName();
            property.valueClass = DynamicObject.class;
        } else if (value != null && property.valueClass == null) {
            property.valueClass = value.getClass();
        }
        return property;
    }

    private Object readResolve() {
        return of(name);
    }
}
