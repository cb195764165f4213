// Stand-in for the maker's base-service module (kd.epm.epbs.common): class IntegratedModeConstants.
package kd.epm.epbs.common.constant;

public class IntegratedModeConstants {
}
