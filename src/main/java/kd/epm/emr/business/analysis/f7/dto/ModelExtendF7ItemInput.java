/*
 * Describes one item of the input: the field it edits, its name, three flags, its display style
 * and its member list. Every value is set one at a time through a setter after the no-argument
 * constructor, and flags never set stay false.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendF7ItemInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so it stays null until setFieldId is called.
     */
    private Long fieldId;
    private String name;
    private boolean mutil;
    private boolean mustInput;
    private boolean readOnly;
    private ModelExtendF7Style style;
    /**
     * Empty by default, so an item built without members reads as an empty list. setMembers keeps
     * the caller's list, so passing null makes getMembers return null.
     */
    private List<MemberDisplayInfo> members = new ArrayList<>();

    public ModelExtendF7ItemInput() {
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMutil() {
        return mutil;
    }

    public void setMutil(boolean mutil) {
        this.mutil = mutil;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public ModelExtendF7Style getStyle() {
        return style;
    }

    public void setStyle(ModelExtendF7Style style) {
        this.style = style;
    }

    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }
}
