// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpbsThreadCache.
package kd.epm.epbs.common.cache;

public class EpbsThreadCache {
}
