// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.vo): VirtualInterPeriod.
package kd.epm.epbs.business.rules.support.vo;

public class VirtualInterPeriod {
}
