// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.member.bean): MemberScope.
package kd.epm.epbs.business.model.member.bean;

public class MemberScope {
}
