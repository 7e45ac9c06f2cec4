// Stand-in for the platform: emptiness of any value.
package kd.bos.dataentity.utils;

import kd.tmc.fbp.common.util.EmptyUtil;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return EmptyUtil.isEmpty(value);
    }
}
