// Stand-in for the maker's base-service module (kd.epm.epbs.common): class UserMemoryBean.
package kd.epm.epbs.common.user;

public class UserMemoryBean {
}
