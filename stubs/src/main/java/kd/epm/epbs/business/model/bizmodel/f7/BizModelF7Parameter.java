// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): BizModelF7Parameter.
package kd.epm.epbs.business.model.bizmodel.f7;

public class BizModelF7Parameter {
}
