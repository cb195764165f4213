/*
 * Lists where a reference sits in a template, with the one-character code stored for each place.
 */
package kd.epm.emr.business.template.quote;

/** Where in a template a reference is used: viewpoint, page dimension or row/column header. */
public enum QuoteUseTypeEnum {
    VIEW("1"), PAGE("2"), ROWCOL("3");

    private final String value;

    QuoteUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
