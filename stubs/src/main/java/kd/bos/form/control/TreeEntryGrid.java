// Stand-in for the host platform (kd.bos): tree entry grid control of the in-memory form runtime.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
