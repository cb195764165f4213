// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): ModelBizModelTreeBuilder.
package kd.epm.epbs.business.model.bizmodel.f7;

public class ModelBizModelTreeBuilder {
}
