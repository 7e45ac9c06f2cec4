package kd.tmc.tmbrm.common.enums;

/**
 * Status of an evaluation schedule.
 */
public enum ScheduleStatusEnum {
    UNSTARTED("1"),
    TOASSIGNED("2"),
    TOEVALUATED("3"),
    CHECKED("4"),
    TERMINATED("5");

    private final String value;

    ScheduleStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
