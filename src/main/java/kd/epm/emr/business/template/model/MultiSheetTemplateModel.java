/*
 * Keeps the sheets of a template keyed by sheet name in display order, with one base info shared
 * across them. The LinkedHashMap order is the sheet order, so inserting at a position means
 * rebuilding the map. initTemplateModel resets to a single sheet, while addSheet inserts empty
 * sheets that reuse the current base info.
 */
package kd.epm.emr.business.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.IMultiSheetTemplateModel;
import kd.epm.emr.business.template.ITemplateModel;

/** A template with its sheets in order. */
public class MultiSheetTemplateModel<T extends TemplateInfo> implements IMultiSheetTemplateModel<T> {
    private static final long serialVersionUID = 1L;
    private T templateBaseInfo;
    private final Map<String, ITemplateModel<T>> templateModels = new LinkedHashMap<>();

    public static <T extends TemplateInfo> MultiSheetTemplateModel<T> getInstance() {
        return new MultiSheetTemplateModel<>();
    }

    public T getTemplateBaseInfo() { return templateBaseInfo; }
    public void setTemplateBaseInfo(T templateBaseInfo) { this.templateBaseInfo = templateBaseInfo; }
    public Map<String, ITemplateModel<T>> getTemplateModels() { return templateModels; }
    /**
     * Returns a copy, so changing the list does not reorder or remove sheets.
     */
    public List<String> getSheetNames() { return new ArrayList<>(templateModels.keySet()); }

    /**
     * A name already present is ignored, so sheet names stay unique.
     */
    public void addSheet(String sheetName, int index) {
        if (templateModels.containsKey(sheetName)) {
            return;
        }
        TemplateModel<T> model = TemplateModel.getInstance();
        // The new sheet gets the base info current at this moment. Setting it later does not
        // update sheets already added.
        model.setTemplateBaseInfo(templateBaseInfo);
        model.getSheetManager().setSheet(new kd.epm.emr.common.spread.sheet.Sheet(sheetName));
        List<Map.Entry<String, ITemplateModel<T>>> entries = new ArrayList<>(templateModels.entrySet());
        templateModels.clear();
        int i = 0;
        for (Map.Entry<String, ITemplateModel<T>> e : entries) {
            // Inserts before the entry now at index. With A, B, C and index 1, the order becomes
            // A, new, B, C, and index 0 puts it first.
            if (i++ == index) {
                templateModels.put(sheetName, model);
            }
            templateModels.put(e.getKey(), e.getValue());
        }
        // Appends the sheet when the index is negative or not below the sheet count, as the loop
        // never placed it.
        templateModels.putIfAbsent(sheetName, model);
    }

    public void initTemplateModel(ITemplateModel<T> templateModel) {
        templateModels.clear();
        String name = templateModel.getSheetManager().getSheet().getSheetName();
        // Any earlier sheets are dropped. A null or empty sheet name is stored as "Sheet1".
        templateModels.put(name == null || name.isEmpty() ? "Sheet1" : name, templateModel);
        templateBaseInfo = templateModel.getTemplateBaseInfo();
    }
}
