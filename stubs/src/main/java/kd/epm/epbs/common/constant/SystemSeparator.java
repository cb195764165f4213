// Stand-in for the maker's base-service module (kd.epm.epbs.common): class SystemSeparator.
package kd.epm.epbs.common.constant;

public class SystemSeparator {
}
