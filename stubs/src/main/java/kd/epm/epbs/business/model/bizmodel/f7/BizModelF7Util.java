// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): BizModelF7Util.
package kd.epm.epbs.business.model.bizmodel.f7;

public class BizModelF7Util {
}
