// Stand-in for the maker's base-service module (kd.epm.epbs.common): a member picked in an F7 with its range.
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

import kd.epm.epbs.common.enums.RangeEnum;

public class SelectedData implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long dimId;
    private final Long id;
    private final int scope;
    private Long propId = 0L;
    private String filterCondition;
    private boolean exclude;
    private int offset;

    public SelectedData(Long dimId, Long id) {
        this(dimId, id, RangeEnum.ONLY.getIndex());
    }

    public SelectedData(Long dimId, Long id, int scope) {
        this.dimId = dimId;
        this.id = id;
        this.scope = scope;
    }

    public Long getDimId() {
        return dimId;
    }

    public Long getId() {
        return id;
    }

    public int getScope() {
        return scope;
    }

    public Long getPropId() {
        return propId;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    /** The shift of a variable member (e.g. -1 for the period before the current one). */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isExclude() {
        return exclude;
    }
}
