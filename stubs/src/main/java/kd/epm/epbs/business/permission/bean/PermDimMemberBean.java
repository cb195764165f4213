// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): a dimension member of a permission row.
package kd.epm.epbs.business.permission.bean;

public class PermDimMemberBean extends PermMemberBean {
}
