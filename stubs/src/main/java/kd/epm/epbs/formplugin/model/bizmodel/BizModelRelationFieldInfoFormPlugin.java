// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the relation field form of a business model.
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class BizModelRelationFieldInfoFormPlugin extends AbstractBaseFormPlugin {
}
