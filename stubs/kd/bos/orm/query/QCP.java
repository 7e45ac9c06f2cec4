// Stand-in for the platform: the compare operators of a filter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
