package kd.tmc.tmbrm.common.enums;

/**
 * Business type of an access type: bank branch access or non-bank institution access.
 */
public enum AccessBusiTypeEnum {
    BRANCH("1"),
    OTHER("2");

    private final String value;

    AccessBusiTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
