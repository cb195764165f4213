// Stand-in for the host platform (kd.bos): multi-select combo field editor of the in-memory form runtime.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
    private String entryKey;

    /** The entry the field sits in (none: the head). */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
