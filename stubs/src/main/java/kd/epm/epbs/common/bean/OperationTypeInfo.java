// Stand-in for the maker's base-service module (kd.epm.epbs.common): class OperationTypeInfo.
package kd.epm.epbs.common.bean;

public class OperationTypeInfo {
}
