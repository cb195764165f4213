/*
 * The two forms an adjustment row can be loaded as: DataSetRow and DynamicRow.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustLoadTypeEnum {
    DataSetRow,
    DynamicRow;

}
