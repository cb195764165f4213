/*
 * Serializable description of one field in the analysis field area: its Long id, number, display
 * name and a must flag. Values are stored as given, with no checks.
 */
package kd.epm.emr.business.analysis.dto.fieldArea;

import java.io.Serializable;

public class AnalysisFieldItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fieldId;
    private String fieldNumber;
    private String fieldName;
    /**
     * Primitive, so it defaults to false with the no-arg constructor, while fieldId defaults to
     * null.
     */
    private boolean must;

    public AnalysisFieldItem() {
    }

    public AnalysisFieldItem(Long fieldId, String fieldNumber, String fieldName, boolean must) {
        this.fieldId = fieldId;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.must = must;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }
}
