/*
 * Marks whether a data row came from plain input (value "1") or from an adjustment (value "2"),
 * with a multilingual name.
 */
package kd.epm.emr.common.dataadjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DataAdjustMarkEnum {
    INPUT("1", new MultiLangEnumBridge("数据录入", "DataAdjustMarkEnum_0", "epm-emr-common")),
    ADJUST("2", new MultiLangEnumBridge("数据调整", "DataAdjustMarkEnum_1", "epm-emr-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    DataAdjustMarkEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Compares the text forms, so a null argument becomes "null" and matches nothing. For example,
     * getByValue("2") gives ADJUST, and any unknown value gives null.
     */
    public static DataAdjustMarkEnum getByValue(String v) {
        for (DataAdjustMarkEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
