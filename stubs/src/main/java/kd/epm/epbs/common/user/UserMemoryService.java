// Stand-in for the maker's base-service module (kd.epm.epbs.common): class UserMemoryService.
package kd.epm.epbs.common.user;

public class UserMemoryService {
}
