// Stand-in for the maker's base-service module (kd.epm.epbs.common): class WriteTargetNodeConfig.
package kd.epm.epbs.common.integratedmode;

public class WriteTargetNodeConfig {
}
