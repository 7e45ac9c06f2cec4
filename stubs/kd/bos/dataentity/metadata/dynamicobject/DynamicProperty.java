// Stand-in for the platform: a property learned from the values set on an entity's objects.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    // Class of the first value set, the referenced entity, or the entry row type
    volatile Class<?> valueClass;
    volatile String refType;
    volatile String entryType;

    DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public String getRefType() {
        return refType;
    }

    /**
     * The row type name when the property is an entry, else null.
     */
    public String getEntryType() {
        return entryType;
    }
}
