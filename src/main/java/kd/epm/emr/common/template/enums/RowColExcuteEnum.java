/*
 * Row and column insert and delete actions, each carrying a method name.
 */
package kd.epm.emr.common.template.enums;

public enum RowColExcuteEnum {
    INSERTROW("insertRows"),
    INSERTCOL("insertColumns"),
    DELETEROW("deleteRows"),
    DELETECOL("deleteColumns");

    private final String method;

    RowColExcuteEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
