/*
 * Handles an edit in a relation area laid out in list mode, where only column spread cells in row
 * 1 that have header info take input. A LIST expression there is parsed with list mode forced on,
 * validated and written into the area's field scopes, keyed by field number. A blank value clears
 * the column's scope setting, and any other text shows an expression error. Rejected edits are
 * cancelled and blanked, and every path past the first guard ends by resetting the cell style.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.expression.FieldScopeDTOValidator;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Description: Relation list mode cell update strategy
 */
public class RelationListCellUpdateStrategy extends DefaultCellUpdateStrategy {

	public RelationListCellUpdateStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {
        super(plugin, cellValueEvent);
    }

	@Override
    public void updateCell() {
        // Row spread edits are ignored without cancelling or restyling.
        if (plugin == null || cellValueEvent == null || isRow()) {
            return;
        }

        int r = getRow();
        int c = getCol();
        String pasteStr = getPasteStringValue();
        //find info from init model
        IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, r, c, isRow);
        // Row index 1 is the only row accepted. A dimension header rejects non-blank text, so a
        // blank paste on it still reaches the branch that clears the column's scope setting.
        boolean skip = r != 1 || hi == null || (hi.isDimension() && StringUtils.isNotBlank(pasteStr));
        if (skip) {
            // Cancelling the event and sending a null cell remove the typed value from the front
            // end.
            cellValueEvent.setCancel(true);
            getSpreadContainer().updateCellValue2(Lists.<ICell>newArrayList(new Cell(r, c, null)));
        } else {
            boolean isExpression = ExpressionTransHelper.matchFunction("LIST", pasteStr);
            if (isExpression) {
                long modelId = plugin.getModelId();
                long bizModelId = plugin.getBizModelId(areaSetting);
                String fieldNum = hi == null ? null : hi.getNumber();
                BizModelFieldBean fb = RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelId, fieldNum);
                try {
                    FieldScopeDTO dto = ExpressionTransHelper.exprStr2FieldScope(modelId, bizModelId, fb, pasteStr, false);
                    if (dto != null) {
                        //force the list mode to be true
                        dto.setListMode(true);
                    }

                    // A validation message is shown in the cell, and the field scopes are left
                    // unchanged.
                    String validateMsg = FieldScopeDTOValidator.validate(dto, true);
                    if (validateMsg != null) {
                        updateFrontendCellValue(r, c, validateMsg);
                    } else {
                        if (dto != null && fieldNum != null && areaSetting.getRelationAreaInfo() != null) {
                            IScopeInfo scopeInfo = dto.getIScopeInfo();
                            // An expression that yields no scope removes the field's entry and
                            // blanks the cell. Nothing is written when the area has no relation
                            // info or the header has no field number.
                            if (scopeInfo == null) {
                                areaSetting.getRelationAreaInfo().getFieldScopes().remove(fieldNum);
                                updateFrontendCellValue(r, c, null);
                            } else {
                                areaSetting.getRelationAreaInfo().getFieldScopes().put(fieldNum, scopeInfo);
                                if (plugin.isExpressionDisplay()) {
                                    updateFrontendCellValue(r, c, dto.getExpression() != null? dto.getExpression().toString() : pasteStr);
                                } else {
                                    //update cell value
                                    updateFrontendCellValue(r, c, CondFilterHelper.transScopeInfo(scopeInfo));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure shows the exception message in the cell.
                    updateFrontendCellValue(r, c, e.getMessage());
                }
            } else {
                if (StringUtils.isBlank(pasteStr)) {
                    plugin.clearScopeSetting(this.areaSetting,c);
                    updateFrontendCellValue(r, c, null);
                } else {
                    // Non-blank text that is not a LIST expression is rejected with a localized
                    // expression-error message, and the scope is left as it was.
                    updateFrontendCellValue(r, c, ResManager.loadKDString("表达式错误。", "RelationListCellUpdateStrategy_1",
                            "epm-emr-formplugin")); // 表达式错误。
                }
            }
        }
        //reset cell style
        TemplateProcessHelper.resetCellStyle(getSpreadContainer(), r, c, true, true);
    }
}
