// Stand-in for the maker's base-service module (kd.epm.epbs.common): class UserMemoryProp.
package kd.epm.epbs.common.user;

public class UserMemoryProp {
}
