/*
 * Holds the column-name prefixes that mark the hidden helper columns and the raw source fields in
 * a share rule debug result.
 */
package kd.epm.emr.business.enums;

/** Prefixes of the columns of a share rule debug result: hidden helper columns and raw source fields. */
public enum ShareRuleModelMappingEnum {
    HIDDEN("hidden_"),
    RAW_SOURCE("rawsrc_");

    private final String alias;

    ShareRuleModelMappingEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
