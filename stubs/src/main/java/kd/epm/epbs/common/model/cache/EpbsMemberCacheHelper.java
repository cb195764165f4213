// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpbsMemberCacheHelper.
package kd.epm.epbs.common.model.cache;

public class EpbsMemberCacheHelper {
}
