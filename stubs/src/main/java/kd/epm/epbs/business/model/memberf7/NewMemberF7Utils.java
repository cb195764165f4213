// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.memberf7): NewMemberF7Utils.
package kd.epm.epbs.business.model.memberf7;

public class NewMemberF7Utils {
}
