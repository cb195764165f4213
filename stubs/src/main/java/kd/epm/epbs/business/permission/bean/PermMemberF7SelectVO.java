// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): PermMemberF7SelectVO.
package kd.epm.epbs.business.permission.bean;

public class PermMemberF7SelectVO {
}
