/*
 * Places something on a row, on a column or on a crossing.
 */
package kd.epm.emr.common.enums;

public enum PositionTypeEnum {
    ONROW,
    ONCOL,
    ONCROSS;

}
