// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a model.
package kd.epm.epbs.formplugin.bd.model;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class ModelEditPlugin extends AbstractBaseFormPlugin {
}
