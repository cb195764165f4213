// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): BizModelMemberServiceHelper.
package kd.epm.epbs.business.model.bizmodel;

public class BizModelMemberServiceHelper {
}
