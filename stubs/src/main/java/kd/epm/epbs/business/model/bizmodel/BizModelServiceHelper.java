// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): BizModelServiceHelper.
package kd.epm.epbs.business.model.bizmodel;

public class BizModelServiceHelper {
}
