// Stand-in for the host platform (kd.bos): form metadata: the margin of a control.
package kd.bos.metadata.form;

public class Margin implements java.io.Serializable {
    private String top;
    private String right;
    private String bottom;
    private String left;

    /** The margin as the client reads it. */
    public java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("t", top);
        m.put("r", right);
        m.put("b", bottom);
        m.put("l", left);
        return m;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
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
}
