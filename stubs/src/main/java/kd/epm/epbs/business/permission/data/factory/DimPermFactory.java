// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.factory): DimPermFactory.
package kd.epm.epbs.business.permission.data.factory;

public class DimPermFactory {
}
