/*
 * Handles an edit in a multi-dimension spread area by treating the pasted text as a dimension
 * member. Only cells inside the area along the spread axis that also have header info are
 * processed. For such a cell, the dimension and field for that row or column are resolved and the
 * work is handed to pasteDimensionMember.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.common.util.Tuple;

/**
 * Description: Multi dimension cell update strategy
 */
public class MultiDimCellUpdateStrategy extends DefaultCellUpdateStrategy {

	public MultiDimCellUpdateStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {
        super(plugin, cellValueEvent);
    }

	@Override
    public void updateCell() {
        if (!isWithinValidArea()) {
            return;
        }

        int r = getRow();
        int c = getCol();
        //find info from init model
        IHeaderInfo headerInfo = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, r, c, isRow);
        if (headerInfo != null) {
            // p1 of the tuple is the dimension number and p2 is the field number; the third
            // element is not used here.
            Tuple<String, String, String> dimFieldNums = TemplateProcessHelper.getDimFieldNumberOnRowCol(areaSetting, r, c, isRow);
            String dimNum = dimFieldNums.p1;
            String fieldNum = dimFieldNums.p2;
            IDimension dimension = plugin.getTemplateMemberService().getDimension(dimNum);
            // An unknown dimension number clears both the displayed value and the cell's member.
            if (dimension != null) {
                pasteDimensionMember(dimension, fieldNum);
            } else {
                //clear cell value
                clearCellValue(r, c);
            }
        }
    }
}
