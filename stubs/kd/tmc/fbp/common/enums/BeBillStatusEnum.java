// Stand-in for the treasury library: bank-enterprise statuses of a bill; TS is a deal the bank confirmed.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
