// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): PermCollectionResult.
package kd.epm.epbs.business.permission.bean;

public class PermCollectionResult {
}
