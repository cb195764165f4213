// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): AuthBizBean.
package kd.epm.epbs.business.permission.data;

public class AuthBizBean {
}
