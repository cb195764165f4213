// Stand-in for the maker's base-service module (kd.epm.epbs.common): null-safe equality.
package kd.epm.epbs.common.util;

import java.util.Objects;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
