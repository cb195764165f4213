// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpbsEnumCache.
package kd.epm.epbs.common.model.cache;

public class EpbsEnumCache {
}
