/*
 * Extends the page dimension entry contract with a getter and setter for how a row or column range
 * displays its float members.
 */
package kd.epm.emr.business.template.arearangedim;

import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

/** The members a row or column (float) range of a data area takes. */
public interface IRowColDimensionEntry extends IPageDimensionEntry {
    FloatMemberDisplayEnum getMemberDisplay();
    void setMemberDisplay(FloatMemberDisplayEnum memberDisplay);
}
