/*
 * Lists the tabs a catalog can show. Each has the code stored in the catalog's displaytype value
 * and a name localized through ResManager. getALLDisplay builds the value that enables every tab,
 * and getByType maps a code back to its constant.
 */
package kd.epm.emr.business.workbench.category.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * What a workbench catalog shows as tabs. A catalog keeps its types as the codes of a multi-select
 * combo: ",1,2,5," (empty parts between the commas are skipped).
 */
public enum WorkbenchCatalogDisplayTypeEnum {
    /**
     * The order of the constants is the tab order that WorkbenchCategoryHelper.getDisplayType
     * returns.
     */
    REPORTEDIT("1", "报表填报", "WorkbenchCatalogDisplayTypeEnum_0"),
    STATICFILE("2", "静态文件", "WorkbenchCatalogDisplayTypeEnum_1"),
    QUERYSCHEME("3", "查询方案", "WorkbenchCatalogDisplayTypeEnum_2"),
    REPORTQUERY("4", "报表查询", "WorkbenchCatalogDisplayTypeEnum_3"),
    FIDMREPORT("5", "FIDM报表", "WorkbenchCatalogDisplayTypeEnum_4");

    private final String type;
    private final String name;
    private final String resKey;

    WorkbenchCatalogDisplayTypeEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The built-in text is passed as the default for the resource key.
        return ResManager.loadKDString(name, resKey, "epm-emr-business");
    }

    /** Every type, the value a new catalog starts with. */
    public static String getALLDisplay() {
        // With the five constants this gives ",1,2,3,4,5,": a comma before and after every code,
        // the same form the catalog field holds.
        StringBuilder sb = new StringBuilder(",");
        for (WorkbenchCatalogDisplayTypeEnum e : values()) {
            sb.append(e.type).append(',');
        }
        return sb.toString();
    }

    public static WorkbenchCatalogDisplayTypeEnum getByType(String type) {
        // Unknown and null codes give null.
        for (WorkbenchCatalogDisplayTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
