// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the relation element selector.
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class RelationSelectFormPlugin extends AbstractBaseFormPlugin {
}
