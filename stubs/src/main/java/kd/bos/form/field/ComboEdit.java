// Stand-in for the host platform (kd.bos): combo field editor of the in-memory form runtime.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
