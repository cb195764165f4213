// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.authset): DataPermAssignPluginService.
package kd.epm.epbs.business.permission.authset;

public class DataPermAssignPluginService {
}
