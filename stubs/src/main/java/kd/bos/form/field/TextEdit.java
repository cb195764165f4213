// Stand-in for the host platform (kd.bos): text field editor of the in-memory form runtime.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
