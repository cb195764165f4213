/*
 * Codes for the kinds of linked rows, stored as reporttype on a catalog's entry.
 * WorkbenchCategoryHelper.getModel sorts links into its three lists by these codes, and
 * WorkbenchPageHelper picks template and template-catalog ids by them.
 */
package kd.epm.emr.business.workbench.category.base;

import kd.bos.dataentity.resource.ResManager;

/** What a row linked to a workbench catalog is: a template catalog or a template, for report entry or report query, or an FIDM report. */
public enum WorkbenchCatalogTypeEnum {
    /**
     * Codes 1 and 2 are the report-entry kinds; getModel puts them, like any unknown code, in the
     * report-entry list.
     */
    ReportTemplateCate("1", "报表模板分类", "WorkbenchCatalogTypeEnum_0"),
    ReportTemplate("2", "报表模板", "WorkbenchCatalogTypeEnum_1"),
    ReportQueryTemplateCate("3", "查询模板分类", "WorkbenchCatalogTypeEnum_2"),
    ReportQueryTemplate("4", "查询模板", "WorkbenchCatalogTypeEnum_3"),
    FIDMReport("5", "FIDM报表", "WorkbenchCatalogTypeEnum_4");

    private final String type;
    private final String name;
    private final String resKey;

    WorkbenchCatalogTypeEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Localized by resource key, with the built-in text as the default.
        return ResManager.loadKDString(name, resKey, "epm-emr-business");
    }
}
