// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): AuthSetDetailBean.
package kd.epm.epbs.business.permission.data;

public class AuthSetDetailBean {
}
