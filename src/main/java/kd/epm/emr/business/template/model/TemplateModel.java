/*
 * Pairs a template's base information with the sheet manager of one sheet and derives facts from
 * that sheet's data areas. The template type and the list of common page dimensions are worked out
 * from the areas each time they are requested, not stored.
 */
package kd.epm.emr.business.template.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;

/** One sheet of a template. */
public class TemplateModel<T extends TemplateInfo> implements ITemplateModel<T> {
    private static final long serialVersionUID = 1L;
    private T templateBaseInfo;
    private ISheetManager sheetManager = new SheetManager();

    public static <T extends TemplateInfo> TemplateModel<T> getInstance() {
        return new TemplateModel<>();
    }

    public T getTemplateBaseInfo() { return templateBaseInfo; }
    public void setTemplateBaseInfo(T templateBaseInfo) { this.templateBaseInfo = templateBaseInfo; }
    public ISheetManager getSheetManager() { return sheetManager; }
    public void setSheetManager(ISheetManager sheetManager) { this.sheetManager = sheetManager; }

    public TemplateTypeEnum getTemplateType() {
        List<IDataAreaSetting> areas = sheetManager.getAreaRanges();
        // List mode takes precedence: a sheet with a relation-list area is LIST even if it also
        // has float areas. Otherwise any float makes it FLOAT, and a sheet with none is FIX.
        if (areas.stream().anyMatch(IDataAreaSetting::isRelationListMode)) {
            return TemplateTypeEnum.LIST;
        }
        return sheetManager.hasFloatAreaRange() ? TemplateTypeEnum.FLOAT : TemplateTypeEnum.FIX;
    }

    public List<String> getCommonPageDims() {
        List<String> dims = new ArrayList<>();
        for (IDataAreaSetting a : sheetManager.getAreaRanges()) {
            for (String d : a.getCommonPageDims()) {
                // Keeps each dimension once, in the order it is first met across the areas.
                if (!dims.contains(d)) {
                    dims.add(d);
                }
            }
        }
        return dims;
    }
}
