// Stand-in for the maker's base-service module (kd.epm.epbs.common): array checks.
package kd.epm.epbs.common.util;

public class ArrayUtils {

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }
}
