// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the relation element selector.
package kd.epm.epbs.formplugin.model.bizmodel;

/** Picks the basedata a relation element refers to, with the same two basedata F7s as the relation field form. */
public class RelationSelectFormPlugin extends BizModelRelationFieldInfoFormPlugin {
}
