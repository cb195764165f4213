/*
 * Positions of a spread region, each with the code stored for it.
 */
package kd.epm.emr.common.template.enums;

public enum RegionPositionEnum {
    ROW_SPREAD("rowspread"),
    COL_SPREAD("colspread"),
    MIDDLE_SPREAD("spreadap");

    private final String code;

    RegionPositionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null when no code matches; for example, "rowspread" gives ROW_SPREAD and null gives null.
     */
    public static RegionPositionEnum getRegionPositionEnum(String v) {
        for (RegionPositionEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
