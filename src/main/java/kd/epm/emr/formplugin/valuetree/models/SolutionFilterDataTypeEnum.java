/*
 * Fixed set of data types for a solution filter, each paired with a lower-case code string that is
 * used both for JSON output and for lookup.
 */
package kd.epm.emr.formplugin.valuetree.models;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SolutionFilterDataTypeEnum {
    TEXT("text")
    , NUMBER("number")
    , SELECT("select")
    , DATE("date")
    , BASIC_DATA("basicdata");

    private final String value;

    SolutionFilterDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @JsonValue
    public String getCode() {
        return value;
    }

    /**
     * Case-sensitive linear match on the code: "date" returns DATE, while "Date" or null throws
     * IllegalArgumentException.
     */
    public static SolutionFilterDataTypeEnum fromValue(String value) {
        for (SolutionFilterDataTypeEnum e : SolutionFilterDataTypeEnum.values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Invalid SolutionFilterDataTypeEnum: " + value);
    }
}
