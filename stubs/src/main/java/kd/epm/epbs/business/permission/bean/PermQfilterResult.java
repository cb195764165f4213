// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): PermQfilterResult.
package kd.epm.epbs.business.permission.bean;

public class PermQfilterResult {
}
