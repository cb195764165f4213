// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a business model domain.
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class BizModelDomainFormPlugin extends AbstractBaseFormPlugin {
}
