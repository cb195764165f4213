// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.funcPerm): FuncPermItemService.
package kd.epm.epbs.business.permission.funcPerm;

public class FuncPermItemService {
}
