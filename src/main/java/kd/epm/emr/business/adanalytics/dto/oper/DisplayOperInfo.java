/*
 * Operation info for changing the display style, holding one style string that stays null under
 * the no-arg constructor.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;

public class DisplayOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private String displayStyle;

    public DisplayOperInfo() {
    }

    public DisplayOperInfo(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }
}
