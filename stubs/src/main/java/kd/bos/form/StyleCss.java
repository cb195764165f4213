// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

/** Inline size of a form opened as a dialog. */
public class StyleCss implements java.io.Serializable {
    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
