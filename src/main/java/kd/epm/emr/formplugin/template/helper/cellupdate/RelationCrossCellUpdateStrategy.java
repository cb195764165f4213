/*
 * Handles an edit in a relation area laid out in cross mode. If the header names a known
 * dimension, the value is pasted as a member, unless it is a LIST expression. Otherwise, for a
 * field header that is a metric or has a relation field bean, the text is parsed into a field
 * scope, validated and stored through the plugin. On failure the validation message or exception
 * text is shown in the cell, and blank input clears the cell.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.expression.FieldScopeDTOValidator;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Description: Relation cross dimension cell update strategy
 */
public class RelationCrossCellUpdateStrategy extends DefaultCellUpdateStrategy {

	public RelationCrossCellUpdateStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {
        super(plugin, cellValueEvent);
    }

	@Override
    public void updateCell() {
        if (!isWithinValidArea()) {
            return;
        }

        int r = getRow();
        int c = getCol();
        Object pasteValue = cellValueEvent.getNewValue();
        //find info from init model
        IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, r, c, isRow);
        if (hi != null) {
            String dimNum = hi.getDimNumber();
            String fieldNum = hi.getNumber();
            IDimension dimension = (dimNum == null) ? null : plugin.getTemplateMemberService().getDimension(dimNum);
            // A LIST expression on a dimension header falls through to the field-scope branch,
            // provided the header has a field number.
            if (dimension != null && !ExpressionTransHelper.matchFunction("LIST", pasteValue + "")) {
                pasteDimensionMember(dimension, fieldNum);
            } else if (fieldNum != null) {
                // Metric headers are parsed even when no relation field bean exists for the field
                // number.
                boolean isMetric = "Metric".equals(hi.getType());
                long modelId = plugin.getModelId();
                long bizModelId = plugin.getBizModelId(areaSetting);
                BizModelFieldBean fb = RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelId, fieldNum);

                String expr = null;
                // expr is assigned inside the condition and holds the trimmed text passed to the
                // parser. A null, empty or whitespace-only value goes to the clearing branch.
                if ((isMetric || fb != null) && pasteValue != null && StringUtils.isNotEmpty(expr = pasteValue.toString().trim())) {
                    try {
                        FieldScopeDTO dto = ExpressionTransHelper.exprStr2FieldScope(modelId, bizModelId, fb, expr, isMetric);
                        //process reversed index to real index
                        setFloatStartPos(dto);
                        // Metric scopes are given the metric list held by the area's relation info
                        // before validation.
                        if (dto != null && isMetric) {
                            dto.setMetrics(this.areaSetting.getRelationAreaInfo().getMetrics());
                        }
                        String validateMsg = FieldScopeDTOValidator.validate(dto, true);
                        if (validateMsg != null) {
                            updateFrontendCellValue(r, c, validateMsg);
                        } else {
                            if (dto != null) {
                                //update scope setting
                                String dispName = null;
                                // In expression display the cell shows the parsed expression, or
                                // the typed text if there is none. Otherwise it shows the scope
                                // rendered by CondFilterHelper, prefixed for metrics with the
                                // metric field's name and a full-width colon.
                                if (plugin.isExpressionDisplay()) {
                                    dispName = dto.getExpression() != null ? dto.getExpression().toString() : expr;
                                } else {
                                    dispName = CondFilterHelper.transScopeInfo(dto.getIScopeInfo());
                                    if (isMetric) {
                                        BizModelFieldBean metricField = RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelId, dto.getFieldNum());
                                        dispName = metricField.getNameString() + "：" + dispName;
                                    }
                                }
                                plugin.setFieldScopeInfo(r, c, dto.getFieldNum(), dto.getIScopeInfo(), dispName, isRow(), false);
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure writes the exception message into the cell instead of
                        // ending the edit.
                        updateFrontendCellValue(r, c, e.getMessage());
                    }
                } else {
                    //clear value
                    clearCellValue(r, c);
                }
            }
        }
    }
	
	/**
     * set the real start pos index from reversed index(- 1 index) to original index
     * @param dto FieldScopeDTO object
     */
    private void setFloatStartPos(FieldScopeDTO dto) {
        // Turns the displayed float start label into an index counted from the last valid float
        // start. Labels come from ExcelUtils.int2pos for a row spread and from the one-based
        // number for a column spread, and the list is reversed before indexOf. For example, valid
        // column indices 2, 5 and 7 give labels 3, 6 and 8, reversed to 8, 6, 3, so a display of 6
        // becomes 1. A label that is not in the list becomes -1.
        if (dto != null && dto.isFloat() && dto.getFloatStartPosDisplay() != null) {
            List<String> floatStartPosList = new ArrayList<>(16);
            for (Integer idx : TemplateProcessHelper.getValidFloatStartRowOrCols(this.areaSetting, this.isRow)) {
                floatStartPosList.add(isRow ? ExcelUtils.int2pos(idx) : (idx + 1 + ""));
            }
            Collections.reverse(floatStartPosList);
            dto.setFloatStartPos(floatStartPosList.indexOf(dto.getFloatStartPosDisplay()));
        }
    }
}
