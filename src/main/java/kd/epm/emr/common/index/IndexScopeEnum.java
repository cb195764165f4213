/*
 * Pairs each index scope with a stored code string and a display text, read through the two
 * getters; nothing here looks a scope up by its code.
 */
package kd.epm.emr.common.index;

public enum IndexScopeEnum {
    EQUAL("0", "等于"),
    IN("1", "包含");

    private final String value;
    private final String text;

    IndexScopeEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
