// Stand-in for the maker's data platform (kd.epm.epdm.common.util): LongUtil.
package kd.epm.epdm.common.util;

public class LongUtil {
}
