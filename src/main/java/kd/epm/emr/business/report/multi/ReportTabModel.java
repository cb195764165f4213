/*
 * Holds one report tab's state between requests: the template model, the sheet json, the sheet
 * model and whether the tab came from a report. initReportTabModel or the setters fill it, and
 * reInitSheetManager rebuilds the sheet model from sheetData, or from a copy of the template's
 * sheet model. cache first writes the current sheet model into sheetData, then serializes the
 * whole object into the page cache under cacheKey(tabKey). Since pageCache is transient, a copy
 * rebuilt from those bytes needs setPageCache before cache works again.
 */
package kd.epm.emr.business.report.multi;

import java.io.Serializable;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** One report tab: its template, its sheet json and its sheet model (kept serialized in the page cache under the tab key). */
public class ReportTabModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String tabKey;
    /**
     * Transient, so it is left out of the serialized bytes; cache does nothing while it is null.
     */
    private transient IPageCache pageCache;
    private ITemplateModel<?> templateModel;
    private String spreadJson;
    private String sheetData;
    private ISheetManager sheetManager;
    private boolean fromReport;

    public ReportTabModel(String tabKey, IPageCache pageCache) {
        this.tabKey = tabKey;
        this.pageCache = pageCache;
    }

    /** Sets the sheet json and the serialized sheet model; with no model data the template's own sheet model is copied. */
    public void initReportTabModel(String spreadJson, String sheetData, ISheetManager sm, boolean fromReport) {
        this.spreadJson = spreadJson;
        this.sheetData = sheetData;
        this.fromReport = fromReport;
        this.sheetManager = sm;
        // Runs after the fields are set, so non-empty sheetData wins over sm; sm is kept only when
        // sheetData is null or empty.
        reInitSheetManager();
    }

    /** Rebuilds the sheet model from its serialized data (a fresh copy the page can change). */
    public void reInitSheetManager() {
        if (sheetData != null && !sheetData.isEmpty()) {
            sheetManager = TemplateModelJSONUtil.parseSheetManager(sheetData);
        } else if (sheetManager == null && templateModel != null && templateModel.getSheetManager() != null) {
            // Taken only when no sheet model is set yet. The json round trip gives a separate
            // object, so edits on the tab do not reach the template's own sheet model.
            sheetManager = TemplateModelJSONUtil.parseSheetManager(TemplateModelJSONUtil.toJsonSheetManager(templateModel.getSheetManager()));
        }
    }

    /** Stores this tab model in the page cache under its key. */
    public void cache() {
        if (pageCache != null) {
            if (sheetManager != null) {
                // Refreshes sheetData so the bytes carry the current sheet model; a later
                // reInitSheetManager rebuilds the model from it.
                sheetData = TemplateModelJSONUtil.toJsonSheetManager(sheetManager);
            }
            pageCache.put(cacheKey(tabKey), ObjectSerialUtil.toByteSerialized(this));
        }
    }

    static String cacheKey(String tabKey) {
        // Example: tab key "1|2|" gives "reporttabmodel_1|2|".
        return "reporttabmodel_" + tabKey;
    }

    public String getTabKey() { return tabKey; }
    public void setPageCache(IPageCache pageCache) { this.pageCache = pageCache; }
    @SuppressWarnings("rawtypes")
    public ITemplateModel getTemplateModel() { return templateModel; }
    public void setTemplateModel(ITemplateModel<?> templateModel) { this.templateModel = templateModel; }
    public String getSpreadJson() { return spreadJson; }
    /**
     * Leaves sheetData as it is, so a later reInitSheetManager replaces sm with the model in
     * sheetData when that is non-empty.
     */
    public void setSpreadJson(String spreadJson, ISheetManager sm) {
        this.spreadJson = spreadJson;
        this.sheetManager = sm;
    }
    public ISheetManager getSheetManager() { return sheetManager; }
    public void setSheetManager(ISheetManager sheetManager) { this.sheetManager = sheetManager; }
    public boolean isFromReport() { return fromReport; }
}
