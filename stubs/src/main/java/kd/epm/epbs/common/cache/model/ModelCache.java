// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ModelCache.
package kd.epm.epbs.common.cache.model;

public class ModelCache {
}
