// Stand-in for the host platform (kd.bos): card entry control of the in-memory form runtime: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectRows(int[] rows, Integer focusRow) {
        selectRows(rows, focusRow == null ? -1 : focusRow.intValue());
    }
}
