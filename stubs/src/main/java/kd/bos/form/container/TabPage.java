// Stand-in for the host platform (kd.bos): container control of the in-memory form runtime.
package kd.bos.form.container;

public class TabPage extends Container {
    private String text;

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }

    /** A caption in the user's language (ReportListPlugin). */
    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        setText(text == null ? null : text.getLocaleValue());
    }

    public String getText() {
        return text;
    }
}
