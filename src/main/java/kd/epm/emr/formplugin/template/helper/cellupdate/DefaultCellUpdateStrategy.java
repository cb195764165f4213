/*
 * Holds the state and helpers that the strategies share, and on its own ignores the edit. From the
 * event source, the constructor works out whether the edit is in the row or column spread and
 * which spread container and area setting apply. Subclasses then read the row, column and pasted
 * value from the event and check the position with isWithinValidArea. They either match a
 * dimension member through pasteDimensionMember or write text back to the cell. Displayed values
 * go through the spread container, and template model changes go through the plugin.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import com.google.common.collect.Lists;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Description: Default cell update strategy, do nothing
 */
public class DefaultCellUpdateStrategy implements CellUpdateStrategy {

	/**
	 * Both flags stay false when the source is neither spread code, and spreadContainer is then
	 * left null.
	 */
	protected boolean isRow;
    protected boolean isCol;
    /**
     * This is null when the plugin is null, and isWithinValidArea and pasteDimensionMember need it
     * to be set.
     */
    protected IDataAreaSetting areaSetting;
    protected ISpreadContainer spreadContainer;
    protected AbstractTemplateProcessPlugin plugin;
    protected CellValueEvent cellValueEvent;

    public DefaultCellUpdateStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {
        this.plugin = plugin;
        this.cellValueEvent = cellValueEvent;
        if (plugin != null) {
            this.areaSetting = plugin.getMultiAreaSetting();
            if (cellValueEvent != null) {
                this.isRow = RegionPositionEnum.ROW_SPREAD.getCode().equals(cellValueEvent.getSource());
                this.isCol = RegionPositionEnum.COL_SPREAD.getCode().equals(cellValueEvent.getSource());
                if (this.isRow || this.isCol) {
                    this.spreadContainer = isRow ? plugin.getRowSpreadContainer() : plugin.getColSpreadContainer();
                }
            }
        }
    }

    @Override
    public void updateCell() {
        //do nothing
    }

    public boolean isRow() {
        return this.isRow;
    }

    public IDataAreaSetting getAreaSetting() {
        return this.areaSetting;
    }

    public ISpreadContainer getSpreadContainer() {
		return this.spreadContainer;
	}

	public boolean isRelation() {
		return this.areaSetting != null ? this.areaSetting.isRelation() : false;
	}
	
	/**
     * check the updated cell is in the valid header area
     * @return true or false
     */
    protected boolean isWithinValidArea() {
        // Measures the offset along the spread axis only: the row offset from the area's first row
        // for a row spread, otherwise the column offset. For example, an area that starts at row 3
        // with 5 rows accepts rows 3 to 7, which are offsets 0 to 4. Row 8 gives offset 5 and is
        // rejected, and a cell before the area gives a negative offset.
        Cell cell = cellValueEvent.getCell();
        int r = cell.getRow();
        int c = cell.getCol();
        CellArea cellArea = new CellArea(this.areaSetting.getAreaRange());
        int areaRowColIndex = isRow ? (r - cellArea.getR()) : (c - cellArea.getC());
        int maxAreaRowColIndex = isRow ? (cellArea.getRc() - 1) : (cellArea.getCc() - 1);

        return areaRowColIndex >= 0 && areaRowColIndex <= maxAreaRowColIndex;
    }

	protected void clearCellValue(int r, int c) {
        clearCellValue(r, c, false);
    }

    /**
     * Blanks the displayed cell and also clears the member the plugin holds for that cell, whereas
     * updateFrontendCellValue changes only the displayed value. Passing true also makes the plugin
     * cache its sheet manager.
     */
    protected void clearCellValue(int r, int c, boolean cacheSheetManager) {
        OneCell oneCell = new OneCell(r, c, null);
        spreadContainer.updateCellValue2(Lists.newArrayList(oneCell));
        plugin.setCellMember(isRow, r, c, null);
        if (cacheSheetManager) {
            plugin.cacheSheetManager();
        }
    }

    protected void updateFrontendCellValue(int r, int c, Object val) {
        OneCell oneCell = new OneCell(r, c, val);
        spreadContainer.updateCellValue2(Lists.newArrayList(oneCell));
    }
	
	/**
     * do the dimension member paste if the pasted value is a valid member code or name
     *
     * @param dimension dimension
     * @param fieldNum field number
     */
    protected void pasteDimensionMember(IDimension dimension, String fieldNum) {
        DynamicObject memObj = null;
        boolean multiMatch = false;
        int r = getRow();
        int c = getCol();
        // The value is trimmed. A paste that trims to an empty string skips the lookup, and
        // because it is not null it ends in the not-found hint below.
        String pasteValue = getPasteStringValue();
        //first step: get one member of the dimension
        if (dimension != null && pasteValue != null && StringUtils.isNotEmpty(pasteValue)) {
            String dimNum = dimension.getNumber();
            plugin.cacheSpreadF7SelectDimNumber(dimNum);

            //get one match member from cache first
            String pasteKey = new StringJoiner("@").add(areaSetting.getAreaRangeId()).add(dimNum).add(pasteValue).toString();
            // The cache key joins the area range id, the dimension number and the paste value with
            // "@". The same text pasted into another area or dimension is therefore looked up
            // again.
            memObj = (DynamicObject) plugin.getBatchCopyPasteCache().get(pasteKey);
            if (memObj == null) {
                //if match member is not found in cache, query one match member from db
                MemberF7Parameter f7Parameter = plugin.getTemplateMemberService().getMemberF7Parameter(dimNum, fieldNum, plugin.getBizModelId(null));
                //special added logic to filter by relation dimension
                if (fieldNum != null) {
                    // When a field number is given, the plugin's relation field map adds a filter
                    // to the query.
                    SpreadMemberHelper.addRelationDimFilter(plugin.getRelaFieldMap().get(fieldNum), f7Parameter);
                }
                // p1 tells whether more than one member matched, and p2 is the member chosen. Only
                // a found member is cached, so unmatched or ambiguous values are queried again on
                // every paste.
                Pair<Boolean, DynamicObject> matched = SpreadMemberHelper.queryOneMemberByPasteValue(pasteValue, dimension.getMemberModel(), f7Parameter);
                if (matched != null) {
                    multiMatch = matched.p1;
                    if (matched.p2 != null) {
                        memObj = matched.p2;
                        plugin.getBatchCopyPasteCache().put(pasteKey, memObj);
                    }
                }
            }

        }
        //2. fill the member and set the value to the spread, print hint if not found
        OneCell oneCell = new OneCell(r, c, pasteValue);
        if (memObj != null) {
            // The member is built with the ONLY range and its view and parent numbers, marked as a
            // member quote, and stored in the template model for this cell.
            IDimensionMember dimMem = new EmrDefaultDimMember(memObj.getLong("id"),
                    memObj.getString("name"),
                    memObj.getString("number"), RangeEnum.ONLY.getIndex(),
                    memObj.getLong("view.id"),
                    memObj.getString("view.number"),
                    memObj.getString("parent.number"));
            dimMem.setType(QuoteTypeEnum.MEMBER.getValue());

            plugin.updateTemplateModel_fix(r, c, Lists.newArrayList(dimMem), isRow, false);

            // The cell shows the member number in expression display and the member name
            // otherwise.
            oneCell.setValue(plugin.isExpressionDisplay() ? dimMem.getNumber() : dimMem.getName());
            spreadContainer.updateCellValue2(Lists.newArrayList(oneCell));
        } else {
            // With no single member, the cell's model entry is cleared. The cell then shows a
            // localized hint, either that several members matched by code or name or that the
            // member does not exist, followed by the pasted text. A null paste value just blanks
            // the cell.
            plugin.updateTemplateModel_fix(r, c, null, isRow, false);

            if (pasteValue != null) {
                if (multiMatch) {
                    oneCell.setValue(
                            ResManager.loadKDString("根据编码或名称匹配上多个成员，请检查:%s",
                                    "AbstractTemplateProcessPlugin_32",
                                    "epm-emr-formplugin", pasteValue));
                } else {
                    oneCell.setValue(ResManager.loadKDString("维度成员不存在:%s",
                            "AbstractTemplateProcessPlugin_33",
                            "epm-emr-formplugin", pasteValue));
                }
            }
            spreadContainer.updateCellValue2(Lists.newArrayList(oneCell));
        }
    }

	protected int getRow() {
        return cellValueEvent.getCell().getRow();
    }

    protected int getCol() {
        return cellValueEvent.getCell().getCol();
    }

    protected Object getPasteValue() {
        return cellValueEvent.getNewValue();
    }

    protected String getPasteStringValue() {
        return getPasteStringValue(true);
    }

    protected String getPasteStringValue(boolean trim) {
        Object objValue = getPasteValue();
        // A null value stays null instead of becoming an empty string, and the no-argument
        // overload trims by default.
        return objValue == null ? null : (trim ? objValue.toString().trim() : objValue.toString());
    }
}
