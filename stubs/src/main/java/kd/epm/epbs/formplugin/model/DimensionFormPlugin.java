// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the form of a dimension.
package kd.epm.epbs.formplugin.model;

/** The form adding a dimension to a model; as the edit form, its dimension type F7 uses getBaseDataF7Paramter. */
public class DimensionFormPlugin extends DimensionEditPlugin {
}
