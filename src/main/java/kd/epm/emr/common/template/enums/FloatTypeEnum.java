/*
 * Directions an area can float in: none, rows, columns, or both.
 */
package kd.epm.emr.common.template.enums;

public enum FloatTypeEnum {
    NONE,
    ROW,
    COL,
    ROWCOL;

}
