package kd.epm.emr.common.spread.control;

/** A page whose users may hide and show rows and columns of its spread. */
public interface HideShowSpreadRowCols {
    ISpreadContainer getSpreadContainer();

    /** Offers the hide/unhide rows and columns items in the spread's context menu. */
    default void initHideShowRowCols() {
        getSpreadContainer().setHideShowRowColsEnabled(true);
    }
}
