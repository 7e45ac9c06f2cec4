package kd.tmc.tmbrm.common.enums;

/**
 * Status of an evaluation task.
 */
public enum EvaluationTaskStatusEnum {
    COMMITTED("1"),
    AUDIT("2"),
    UNSETTLE("3"),
    RATIFY("4"),
    TERMINATED("5");

    private final String value;

    EvaluationTaskStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
