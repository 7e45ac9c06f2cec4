package kd.tmc.tmbrm.common.enums;

/**
 * Status of a financial institution archive.
 */
public enum ArchivesStatusEnum {
    EFFECTIVE("1"),
    BUILDING("2"),
    CHANGING("3");

    private final String value;

    ArchivesStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
