// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): TextPermMemberBean.
package kd.epm.epbs.business.permission.bean;

public class TextPermMemberBean extends PermMemberBean {
}
