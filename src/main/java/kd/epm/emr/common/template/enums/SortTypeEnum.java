/*
 * What an area is sorted by: dimension, property, field, or data.
 */
package kd.epm.emr.common.template.enums;

public enum SortTypeEnum {
    DIMENSION,
    PROPERTY,
    FIELD,
    DATA;

}
