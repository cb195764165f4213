// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a plug-in that knows its model id.
package kd.epm.epbs.formplugin;

public interface IModelId {
    long getModelId();
}
