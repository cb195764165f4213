// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.helper): BizDataPermHelper.
package kd.epm.epbs.business.permission.data.helper;

public class BizDataPermHelper {
}
