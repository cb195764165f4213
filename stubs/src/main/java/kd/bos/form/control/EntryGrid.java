// Stand-in for the host platform (kd.bos): entry grid control of the in-memory form runtime.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
