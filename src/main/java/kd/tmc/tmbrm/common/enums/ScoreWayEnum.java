package kd.tmc.tmbrm.common.enums;

/**
 * How an auto score proposal takes its values.
 */
public enum ScoreWayEnum {
    CONDITION("1");

    private final String value;

    ScoreWayEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
