package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;

/** Float areas: their ranges as saved and the row/column operations floats make. */
public class FloatLogicHelper {

    /** Makes each area's current range its original range (before a template is saved); with onlyFloat just the float areas. */
    public static void fixOriginalRange(ISheetManager sm, boolean onlyFloat) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            if (!onlyFloat || a.hasFloat(true) || a.hasFloat(false)) {
                a.setOriginalAreaRange(a.getAreaRange());
            }
        }
    }

    /** The insert (or delete) of rows (or columns) at those positions, as the spread would report it. */
    public static AskExcuteInfo getAskExcuteInfo(boolean isRow, boolean isInsert, List<Integer> positions, boolean isCon) {
        AskExcuteInfo info = new AskExcuteInfo();
        info.setMethod(isInsert ? (isRow ? RowColExcuteEnum.INSERTROW : RowColExcuteEnum.INSERTCOL)
                : (isRow ? RowColExcuteEnum.DELETEROW : RowColExcuteEnum.DELETECOL));
        info.setOperationdata(new ArrayList<>(positions));
        info.setCon(isCon);
        return info;
    }
}
