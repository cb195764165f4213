/*
 * A page dimension entry that adds a float-member display setting to what
 * DefaultPageDimensionEntry holds, used for the members of a row or column range.
 */
package kd.epm.emr.business.template.arearangedim;

import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

/** The members of a row or column range. */
public class DefaultRowColDimensionEntry extends DefaultPageDimensionEntry implements IRowColDimensionEntry {
    private static final long serialVersionUID = 1L;
    private FloatMemberDisplayEnum memberDisplay;

    public FloatMemberDisplayEnum getMemberDisplay() { return memberDisplay; }
    public void setMemberDisplay(FloatMemberDisplayEnum memberDisplay) { this.memberDisplay = memberDisplay; }
}
