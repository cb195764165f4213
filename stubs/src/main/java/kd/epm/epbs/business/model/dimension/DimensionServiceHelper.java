// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.dimension): DimensionServiceHelper.
package kd.epm.epbs.business.model.dimension;

public class DimensionServiceHelper {
}
