/*
 * Holds the four margins of an item's style as strings, kept as text with no parsing or unit
 * handling. A side that is never set stays null. It is the margin half of ModelExtendF7Style.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

public class ModelExtendF7Margin implements Serializable {
    private static final long serialVersionUID = 1L;
    private String top;
    private String bottom;
    private String left;
    private String right;

    public ModelExtendF7Margin() {
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
