// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.combination): UnionBizModelField.
package kd.epm.epbs.business.model.bizmodel.combination;

public class UnionBizModelField {
}
