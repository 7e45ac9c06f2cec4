package kd.tmc.tmbrm.common.enums;

/**
 * Date scope of cooperation data: this year, last year, the year before last, or the current day.
 */
public enum FinOrgDateScopeEnum {
    YEAR("1"),
    LAST_YEAR("2"),
    YEAR_BEFORE_LAST("3"),
    CURRENT("4");

    private final String value;

    FinOrgDateScopeEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
