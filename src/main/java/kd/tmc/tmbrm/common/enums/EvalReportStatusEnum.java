package kd.tmc.tmbrm.common.enums;

/**
 * Status of an evaluation report.
 */
public enum EvalReportStatusEnum {
    TOCHECK("1"),
    CHECKED("2"),
    REJECT("3"),
    TERMINATED("4");

    private final String value;

    EvalReportStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
