package kd.tmc.tmbrm.common.enums;

/**
 * Area of cooperation data: domestic or oversea.
 */
public enum FinOrgDataAreaEnum {
    DOMESTIC("1"),
    OVERSEA("2");

    private final String value;

    FinOrgDataAreaEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
