// Stand-in for the host platform (kd.bos): multi-select combo field editor of the in-memory form runtime.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
