// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the business models of a model.
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class BizModelManagerListPlugin extends AbstractBaseListPlugin {
}
