/*
 * A default dimension member that keeps its own copy of the scope, read back through getScope. It
 * can also carry the view and parent number set after construction.
 */
package kd.epm.emr.common.template;

import kd.epm.epbs.common.model.DefaultDimMember;

/** A member chosen on a dimension with the range around it (scope), its view and its parent. */
public class EmrDefaultDimMember extends DefaultDimMember {
    private static final long serialVersionUID = 1L;
    /**
     * Kept here as well as passed to the super constructor; getScope and setScope use only this
     * copy.
     */
    private int scope;

    public EmrDefaultDimMember() {
        // The scope stays 0 and the super constructor gets nulls; fill the fields through setters.
        super(null, null, null);
    }

    public EmrDefaultDimMember(Long id, String name, String number, int scope) {
        super(id, name, number, scope);
        this.scope = scope;
    }

    public EmrDefaultDimMember(Long id, String name, String number, int scope, Long viewId, String viewNumber,
            String parentNum) {
        this(id, name, number, scope);
        setViewId(viewId);
        setViewNumber(viewNumber);
        setParentNum(parentNum);
    }

    @Override
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
