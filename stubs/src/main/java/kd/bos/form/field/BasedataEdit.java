// Stand-in for the host platform (kd.bos): basedata (F7) field editor of the in-memory form runtime.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
