/*
 * Serializable holder for one field of a traced cell. It carries the field's number, its
 * dimension, its member or raw value, and display flags. It is listed in DataTraceLinkParams and
 * kept with a tab. A field counts as summed only when a FieldScope is set. A single member or
 * value means an exact match.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/** One dimension (field) of a traced cell: its member or value, whether locked, summed or shown as a column. */
public class DataTraceDimensionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The business-model field number, the key used to find this field in the field maps.
     */
    private String fieldNum;
    private String dimNum;
    /**
     * Null for a field that is not on a dimension.
     */
    private Long dimId;
    private Long memberId;
    /**
     * The raw value, used when the field has no member or is not a dimension field.
     */
    private Object fieldValue;
    /**
     * When this is set, the field stands for a range of members, so isSum is true.
     */
    private FieldScope fieldScope;
    private boolean lock;
    private boolean showInColumn;
    private String sign;
    private String name;
    private String entityName;
    private MDDimTypeEnum dimType;

    public DataTraceDimensionInfo() {
    }

    /** A summed field: its number, its value (or none) and whether it is locked. */
    public DataTraceDimensionInfo(String fieldNum, Object fieldValue, boolean lock) {
        // This constructor leaves fieldScope null, so the object reports isSum false until
        // setFieldScope is called.
        this.fieldNum = fieldNum;
        this.fieldValue = fieldValue;
        this.lock = lock;
    }

    /** A field is summed when it carries a scope instead of one member or value. */
    public boolean isSum() { return fieldScope != null; }
    public String getFieldNum() { return fieldNum; }
    public void setFieldNum(String fieldNum) { this.fieldNum = fieldNum; }
    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public Long getMemberId() { return memberId; }
    public void setMemberId(Long memberId) { this.memberId = memberId; }
    public Object getFieldValue() { return fieldValue; }
    public void setFieldValue(Object fieldValue) { this.fieldValue = fieldValue; }
    public FieldScope getFieldScope() { return fieldScope; }
    public void setFieldScope(FieldScope fieldScope) { this.fieldScope = fieldScope; }
    public boolean isLock() { return lock; }
    public void setLock(boolean lock) { this.lock = lock; }
    public boolean isShowInColumn() { return showInColumn; }
    public void setShowInColumn(boolean showInColumn) { this.showInColumn = showInColumn; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public MDDimTypeEnum getDimType() { return dimType; }
    public void setDimType(MDDimTypeEnum dimType) { this.dimType = dimType; }
}
