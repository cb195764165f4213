// Stand-in for the maker's base-service module (kd.epm.epbs.common): class RelationModelBeanProvider.
package kd.epm.epbs.common.model.bean.relation;

public class RelationModelBeanProvider {
}
