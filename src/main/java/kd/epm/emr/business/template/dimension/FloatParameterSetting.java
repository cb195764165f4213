/*
 * Holds four display switches for a float area as a plain serializable bean.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;

/** The display switches of a float area: show all members, hide zero rows, member text, members without permission. */
public class FloatParameterSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean showAll;
    /**
     * isShowZero is text, not a flag, and starts as "0"; the three boolean switches start as
     * false.
     */
    private String isShowZero = "0";
    private boolean showText;
    private boolean hideNoperMember;

    public boolean isShowAll() { return showAll; }
    public void setShowAll(boolean showAll) { this.showAll = showAll; }
    /**
     * Callers compare the returned text themselves; nothing here limits which values it may hold.
     */
    public String getIsShowZero() { return isShowZero; }
    public void setIsShowZero(String isShowZero) { this.isShowZero = isShowZero; }
    public boolean isShowText() { return showText; }
    public void setShowText(boolean showText) { this.showText = showText; }
    public boolean isHideNoperMember() { return hideNoperMember; }
    public void setHideNoperMember(boolean hideNoperMember) { this.hideNoperMember = hideNoperMember; }
}
