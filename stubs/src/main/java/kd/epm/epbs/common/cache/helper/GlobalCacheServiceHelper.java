// Stand-in for the maker's base-service module (kd.epm.epbs.common): class GlobalCacheServiceHelper.
package kd.epm.epbs.common.cache.helper;

public class GlobalCacheServiceHelper {
}
