// Stand-in for the maker's base-service module (kd.epm.epbs.common): a view (structure) of a dimension.
package kd.epm.epbs.common.model.bean;

public class ViewBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final long dimensionId;
    private final Long groupId;
    private final boolean group;
    private final boolean consolidation;

    public ViewBean(Long id, String number, String name, long dimensionId, Long groupId, boolean group, boolean consolidation) {
        super(id, number, name);
        this.dimensionId = dimensionId;
        this.groupId = groupId;
        this.group = group;
        this.consolidation = consolidation;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isConsolidation() {
        return consolidation;
    }
}
