// Stand-in for the treasury library: the treasury apps, by the id their parameters are kept under.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMBRM("tmbrm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
