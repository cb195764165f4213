/*
 * The adjustment pages that data-permission rules can name, each tied to its form id;
 * EmrAdjustControlConstant keys its control tables by these constants.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustSrcPageControlEnum {
    MannualAdjustReport("emr_adjustoffset"),
    AdjustList("emr_adjustlist");

    private final String page;

    AdjustSrcPageControlEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
