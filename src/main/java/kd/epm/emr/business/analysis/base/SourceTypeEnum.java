/*
 * Fixed source kinds, each with the lowercase string that DataQueryParamsInput stores in
 * sourceType instead of the constant.
 */
package kd.epm.emr.business.analysis.base;

/** Where a query page's input comes from: a scheme switch or a linked query from another page. */
public enum SourceTypeEnum {
    Scheme("scheme"),
    LinkQuuery("linkquery");

    private final String type;

    SourceTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
