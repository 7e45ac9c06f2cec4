// Stand-in for the platform: the options of one operation run; the module passes an empty one.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
