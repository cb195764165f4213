// Stand-in for the host platform (kd.bos): card entry control of the in-memory form runtime.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
