// Stand-in for the maker's data platform (kd.epm.epdm.business.di.util): text checks.
package kd.epm.epdm.business.di.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
