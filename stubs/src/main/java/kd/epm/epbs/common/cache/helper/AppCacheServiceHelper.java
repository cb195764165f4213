// Stand-in for the maker's base-service module (kd.epm.epbs.common): class AppCacheServiceHelper.
package kd.epm.epbs.common.cache.helper;

public class AppCacheServiceHelper {
}
