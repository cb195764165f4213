// Stand-in for the host platform (kd.bos): form operation of the in-memory form runtime.
package kd.bos.form.operate;

/** An operation on the rows of the entry grid it is bound to (its key is the entry key); a form operation, as the host passes it. */
public abstract class EntryGridOperate extends FormOperate {
    private String entryKey = "entryentity";

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The rows it acts on: the grid's selected rows, else its current row. */
    protected int[] currentRows() {
        int[] selected = ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).getSelectRows();
        if (selected.length > 0) {
            return selected;
        }
        int row = getModel().getEntryCurrentRowIndex(entryKey);
        return row < 0 ? new int[0] : new int[] {row};
    }
}
