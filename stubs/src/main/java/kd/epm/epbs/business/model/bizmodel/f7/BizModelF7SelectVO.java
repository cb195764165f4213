// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): BizModelF7SelectVO.
package kd.epm.epbs.business.model.bizmodel.f7;

public class BizModelF7SelectVO {
}
