package kd.tmc.tmbrm.common.enums;

/**
 * How an evaluation item is scored.
 */
public enum EvalMethodEnum {
    AUTO("1");

    private final String value;

    EvalMethodEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
