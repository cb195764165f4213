// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): BizModelService.
package kd.epm.epbs.business.model.bizmodel;

public class BizModelService {
}
