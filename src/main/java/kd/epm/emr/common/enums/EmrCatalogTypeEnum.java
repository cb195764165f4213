/*
 * Names the two catalog kinds, template and report, each by an entity key and a display text.
 */
package kd.epm.emr.common.enums;

public enum EmrCatalogTypeEnum {
    TEMPLATECATALOG("emr_templatecatalog", "模板分类"),
    REPORTCATALOG("emr_reportcatalog", "报表分类");

    private final String name;
    private final String text;

    EmrCatalogTypeEnum(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /**
     * Returns the key, such as "emr_templatecatalog", not the enum constant's name().
     */
    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
