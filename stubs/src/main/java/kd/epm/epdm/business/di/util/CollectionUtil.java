// Stand-in for the maker's data platform (kd.epm.epdm.business.di.util): CollectionUtil.
package kd.epm.epdm.business.di.util;

public class CollectionUtil {
}
