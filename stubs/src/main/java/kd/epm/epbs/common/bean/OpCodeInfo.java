// Stand-in for the maker's base-service module (kd.epm.epbs.common): class OpCodeInfo.
package kd.epm.epbs.common.bean;

public class OpCodeInfo {
}
