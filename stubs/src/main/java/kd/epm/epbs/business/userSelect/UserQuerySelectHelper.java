// Stand-in for the maker's base-service module (kd.epm.epbs.business.userSelect): UserQuerySelectHelper.
package kd.epm.epbs.business.userSelect;

public class UserQuerySelectHelper {
}
