/*
 * F7 control item that extends ModelExtendControlItem with a class name, a field id and a
 * ModelExtendF7Style. The display info and F7 sign live in the parent and are set only through the
 * five-argument constructor or the inherited setters.
 */
package kd.epm.emr.business.analysis.f7.dto;

import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;

public class ModelExtendControlF7Item extends ModelExtendControlItem {
    private static final long serialVersionUID = 1L;
    private String className;
    private Long fieldId;
    private ModelExtendF7Style style;

    public ModelExtendControlF7Item() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public ModelExtendF7Style getStyle() {
        return style;
    }

    public void setStyle(ModelExtendF7Style style) {
        this.style = style;
    }

    /**
     * The parent keeps displayInfo and f7Sign; the no-arg constructor leaves all five values null.
     */
    public ModelExtendControlF7Item(ModelExtendInfo displayInfo, String className, String f7Sign, Long fieldId, ModelExtendF7Style style) {
        super(displayInfo, f7Sign);
        this.className = className;
        this.fieldId = fieldId;
        this.style = style;
    }
}
