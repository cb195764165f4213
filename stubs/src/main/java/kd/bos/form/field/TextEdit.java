// Stand-in for the host platform (kd.bos): text field editor of the in-memory form runtime.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** Shows the text in the field (sets the model value). */
    public void setText(String text) {
        getModel().setValue(key, text);
    }
}
