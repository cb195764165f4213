/*
 * Handles a value typed or pasted into a header cell of a template area by treating it as a
 * variable expression for the dimension at that cell. updateCell validates the expression and
 * resolves the cell's dimension. It then builds a variable member through getVarDimMember and
 * getOffsetValue, and writes that member into the template model and the displayed cell.
 * Dimensions other than year or period must be linkage (filter) dimensions, and relation-list mode
 * or an unresolved member clears the cell instead. The state areaSetting, isRow, plugin and
 * spreadContainer is inherited from DefaultCellUpdateStrategy.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * <p>动态表维度变量-数据录入
 */

public class VarCellUpdateStrategy extends DefaultCellUpdateStrategy{

	
	public VarCellUpdateStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {

		super(plugin, cellValueEvent);
	}
	
	@Override
	public void updateCell() {

		// Cells outside the editable area are ignored and nothing changes.
		if (!isWithinValidArea()) {
			return;
		}
		
		int r = getRow();
		int c = getCol();
		
		// Only cells that map to a header entry are handled; other cells in the area are left
		// untouched.
		IHeaderInfo headerInfo = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, r, c, isRow);
		if (headerInfo != null) {
			String pasteValue = getPasteStringValue(true);
			String validateMsg = VarLogicHelper.validateVarExpression(pasteValue);//可在此处校验今年和当年的表达式
			// A non-empty validation message is written into the cell in place of the entered
			// text, and the model is not updated.
			if(StringUtils.isNotEmpty(validateMsg)){
				updateFrontendCellValue(r, c, validateMsg);
				return;
			}
			
			// p1 is the dimension number used for the lookup; p3 is the dimension-or-field number
			// checked against the filter dimensions.
			Tuple<String, String, String> dimFieldNums = TemplateProcessHelper.getDimFieldNumberOnRowCol(areaSetting, r, c, isRow);
			String dimNum = dimFieldNums.p1;
			String dimOrFieldNum = dimFieldNums.p3;
			
			IDimension dimension = plugin.getTemplateMemberService().getDimension(dimNum);
			IDimensionMember dimMem;
			// getVarDimMember returns null for an empty paste value, so blank input falls to the
			// else branch and clears the cell.
			if(dimension != null 
					&& (dimMem = getVarDimMember(dimension, pasteValue)) != null){
				
				// In relation-list mode a resolved variable is not stored; the cell is simply
				// cleared.
				if(areaSetting.isRelationListMode()){//动态表 文本变量特殊处理
					clearCellValue(r, c);
					return;
				}
				
				DimTypeEnum dimTypeEnum = plugin.getModelCache().getDimTypeEnumByDimNumber(dimNum);
				// Year and period dimensions accept a variable directly; any other dimension must
				// be one of the area's filter dimensions, otherwise an error text is shown in the
				// cell.
				boolean isYearOrPeriod = (dimTypeEnum == DimTypeEnum.Year || dimTypeEnum == DimTypeEnum.Period);
				//若非年/期间,必须是联动维度
				if(!isYearOrPeriod && !areaSetting.getFilterDims().contains(dimOrFieldNum)) {
					updateFrontendCellValue(r, c, ResManager.loadKDString("变量表达式错误：请先设置联动维。","VarCellUpdateStrategy_1","epm-emr-formplugin",new Object[0]));
					return;
				}

				plugin.cacheSpreadF7SelectDimNumber(dimNum);//放入缓存中

				// Stores the single member for this header cell; the cell then shows the member's
				// formatted name rather than the raw text entered.
				plugin.updateTemplateModel_fix(r, c, Lists.newArrayList(dimMem), isRow, false);
				
				OneCell oneCell = new OneCell(r, c, dimMem.getName());
				spreadContainer.updateCellValue2(Lists.newArrayList(oneCell));
			}else{
				clearCellValue(r, c);
			}
		}
	}
	
	/**
	 * 解析变量成员 翻译成动态成员
	 */
	private IDimensionMember getVarDimMember(IDimension dimension,String pasteValue){
		IDimensionMember varMember = null;
		
		if(dimension != null){
			if(StringUtils.isNotEmpty(pasteValue)){
				Integer offsetValue = getOffsetValue(pasteValue);
				String showName=VarLogicHelper.getNameByOffset(F7VarEnum.Cur.getName().getDescription(), F7VarEnum.Cur.getNumber(), QuoteTypeEnum.VAR.getValue(), offsetValue , plugin.isExpressionDisplay());
				// Every variable member uses the Cur variable's id and number, so entries differ
				// only by offset; the view number ties the member to this dimension.
				varMember =  new EmrDefaultDimMember(F7VarEnum.Cur.getId(),showName, F7VarEnum.Cur.getNumber() ,RangeEnum.ONLY.getIndex());
				varMember.setType(QuoteTypeEnum.VAR.getValue());
				varMember.setOffset(offsetValue);
				varMember.setViewNumber(dimension.getNumber());
			}
		}
		
		return varMember;
	}
	
	/**
	 * Reads the signed integer after VarLogicHelper.VAR_SIGN, so the sign followed by "+2" gives 2
	 * and followed by "-1" gives -1; text without the sign, or with a non-numeric tail, gives 0.
	 */
	private int getOffsetValue(String pasteValue){

		if(StringUtils.isNotEmpty(pasteValue) && pasteValue.startsWith(VarLogicHelper.VAR_SIGN)) {
			String intValue = pasteValue.substring(VarLogicHelper.VAR_SIGN.length());
			try {
				if(intValue.startsWith("+")) {
					return Integer.parseInt(intValue.substring(1));
				}else {
					return Integer.parseInt(intValue); 
				}
			} catch (Exception e) {
				// 非数字偏移量按 0 处理
			}
		}
		return 0;
	}
}
