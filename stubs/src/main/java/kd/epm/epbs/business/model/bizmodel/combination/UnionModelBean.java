// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.combination): UnionModelBean.
package kd.epm.epbs.business.model.bizmodel.combination;

public class UnionModelBean {
}
