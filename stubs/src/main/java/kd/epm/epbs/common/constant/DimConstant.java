// Stand-in for the maker's base-service module (kd.epm.epbs.common): class DimConstant.
package kd.epm.epbs.common.constant;

public class DimConstant {
}
