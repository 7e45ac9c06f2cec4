package kd.tmc.tmbrm.common.enums;

/**
 * How a schedule weights its evaluating organizations.
 */
public enum EvalOrgWeightEnum {
    ORG("1");

    private final String value;

    EvalOrgWeightEnum(String value) {
        this.value = value;
    }

    /**
     * The code kept in the bill field.
     */
    public String getValue() {
        return value;
    }
}
