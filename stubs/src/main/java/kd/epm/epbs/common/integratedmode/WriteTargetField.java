// Stand-in for the maker's base-service module (kd.epm.epbs.common): class WriteTargetField.
package kd.epm.epbs.common.integratedmode;

public class WriteTargetField {
}
