// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.memberf7): MemberF7Utils.
package kd.epm.epbs.business.model.memberf7;

public class MemberF7Utils {
}
