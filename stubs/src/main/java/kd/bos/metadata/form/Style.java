// Stand-in for the host platform (kd.bos): form metadata: the style of a control.
package kd.bos.metadata.form;

public class Style implements java.io.Serializable {
    private Margin margin = new Margin();
    private Padding padding = new Padding();

    /** The style as the client reads it. */
    public java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("m", margin == null ? null : margin.toMap());
        m.put("p", padding == null ? null : padding.toMap());
        return m;
    }

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
