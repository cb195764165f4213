/*
 * Describes one row or column header as an immutable value whose identity is its sign, a string
 * built from the checkbox flag, the type and the field number. equals and hashCode use only that
 * sign, and copyCheckBox gives the checkbox form of the same header.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.Objects;

/** One row or column header as listed on the header order page: its number, name, type and place. */
public class RowColFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fieldNum;
    private final String fieldName;
    private final String type;
    private final int showNum;
    private final boolean checkBox;

    public RowColFieldInfo(String fieldNum, String fieldName, String type, int showNum, boolean checkBox) {
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.type = type;
        this.showNum = showNum;
        this.checkBox = checkBox;
    }

    /**
     * Example: fieldNum "F1", type "Property" and checkBox false give "tx_Property_F1"; the
     * checkbox form gives "cb_Property_F1".
     */
    public static String buildInfoSign(String fieldNum, String type, boolean checkBox) {
        return (checkBox ? "cb_" : "tx_") + type + "_" + fieldNum;
    }

    /** The same header as a checkbox item (to select it on the page). */
    public RowColFieldInfo copyCheckBox() {
        return new RowColFieldInfo(fieldNum, fieldName, type, showNum, true);
    }

    public String getSign() { return buildInfoSign(fieldNum, type, checkBox); }
    public String getFieldNum() { return fieldNum; }
    public String getFieldName() { return fieldName; }
    public String getType() { return type; }
    public int getShowNum() { return showNum; }
    public boolean isCheckBox() { return checkBox; }
    public boolean isProperty() { return "Property".equals(type); }

    @Override
    public boolean equals(Object o) {
        // Name and showNum play no part, so two headers that differ only there are equal, while a
        // header and its checkbox copy are not.
        return o instanceof RowColFieldInfo && Objects.equals(getSign(), ((RowColFieldInfo) o).getSign());
    }

    @Override
    public int hashCode() {
        return getSign().hashCode();
    }
}
