// Stand-in for the maker's base-service module (kd.epm.epbs.common): map checks.
package kd.epm.epbs.common.util;

import java.util.Map;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }
}
