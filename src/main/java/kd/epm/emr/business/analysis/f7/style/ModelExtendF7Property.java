/*
 * Holds the sizing and label settings of an item's style, the property half of ModelExtendF7Style.
 * Sizes, alignment and label direction are plain strings, passed through unparsed.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

public class ModelExtendF7Property implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A primitive int, so it reads 0 when never set, while the string settings read null. A stored
     * 0 cannot be told apart from an unset size.
     */
    private int fontSize;
    private String height;
    private String width;
    private String fieldTextAlign;
    private String labelWidth;
    private String labelDirection;

    public ModelExtendF7Property() {
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getFieldTextAlign() {
        return fieldTextAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public String getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(String labelWidth) {
        this.labelWidth = labelWidth;
    }

    public String getLabelDirection() {
        return labelDirection;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }
}
