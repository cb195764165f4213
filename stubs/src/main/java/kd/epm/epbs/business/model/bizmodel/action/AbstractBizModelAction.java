// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.action): AbstractBizModelAction.
package kd.epm.epbs.business.model.bizmodel.action;

public abstract class AbstractBizModelAction {
}
