// Stand-in for the maker's base-service module (kd.epm.epbs.common): class F7TreeUtils.
package kd.epm.epbs.common.member.f7;

public class F7TreeUtils {
}
