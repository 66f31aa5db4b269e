/*
 * Stand-in for the uni-app runtime: its string helper.
 */
package io.dcloud.common.util;

public class PdrUtil {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }
}
