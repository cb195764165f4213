/*
 * Operation info for expanding or collapsing members: a flag for the direction and a level.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;

public class ExpandOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private boolean expand;
    /**
     * With expand true and level 0, isAll is true. With expand false and level 0, it is false,
     * because collapsing never counts as all.
     */
    private int level;

    public ExpandOperInfo() {
    }

    public ExpandOperInfo(boolean expand, int level) {
        this.expand = expand;
        this.level = level;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Expanding with level 0 opens every level. */
    public boolean isAll() {
        return expand && level == 0;
    }
}
