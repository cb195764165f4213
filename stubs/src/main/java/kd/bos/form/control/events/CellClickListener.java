// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

public interface CellClickListener extends java.util.EventListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
