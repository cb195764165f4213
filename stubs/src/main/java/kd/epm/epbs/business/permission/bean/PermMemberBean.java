// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): PermMemberBean.
package kd.epm.epbs.business.permission.bean;

public class PermMemberBean {
}
