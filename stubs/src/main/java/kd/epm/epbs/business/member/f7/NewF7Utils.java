// Stand-in for the maker's base-service module (kd.epm.epbs.business.member.f7): NewF7Utils.
package kd.epm.epbs.business.member.f7;

public class NewF7Utils {
}
