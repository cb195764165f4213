// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the tree-list F7 of the values of one enumeration.
package kd.epm.epbs.formplugin.model.enumman;

import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class EnumValueF7Context extends TreeListF7Context {
    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final Long enumId;

    public EnumValueF7Context(long modelId, Long enumId) {
        this.modelId = modelId;
        this.enumId = enumId;
    }

    public long getModelId() { return modelId; }
    public Long getEnumId() { return enumId; }
}
