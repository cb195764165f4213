// Stand-in for the maker's base-service module (kd.epm.epbs.common): class BosListF7Utils.
package kd.epm.epbs.common.member.f7;

public class BosListF7Utils {
}
