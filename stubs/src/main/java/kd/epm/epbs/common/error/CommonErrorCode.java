// Stand-in for the maker's base-service module (kd.epm.epbs.common): class CommonErrorCode.
package kd.epm.epbs.common.error;

public class CommonErrorCode {
}
