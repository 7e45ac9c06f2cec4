// Stand-in for the treasury library: investment varieties' types.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    notice("notice"),
    fixed("fixed"),
    structure("structure"),
    huge("huge"),
    finance("finance");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
