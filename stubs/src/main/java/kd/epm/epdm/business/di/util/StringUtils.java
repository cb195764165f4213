// Stand-in for the maker's data platform (kd.epm.epdm.business.di.util): StringUtils.
package kd.epm.epdm.business.di.util;

public class StringUtils {
}
