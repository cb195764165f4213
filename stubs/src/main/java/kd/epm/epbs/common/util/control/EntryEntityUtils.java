// Stand-in for the maker's base-service module (kd.epm.epbs.common): selected rows of an entry grid and moving them.
package kd.epm.epbs.common.util.control;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class EntryEntityUtils {

    /** The selected rows; none selected shows a tip and gives empty. */
    public static Optional<int[]> getSelectRowsWithValidate(Control control) {
        int[] rows = ((EntryGrid) control).getSelectRows();
        if (rows == null || rows.length == 0) {
            control.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "EntryEntityUtils_0", "epm-epbs-common"));
            return Optional.empty();
        }
        return Optional.of(rows);
    }

    /** Moves the selected rows one down (or up), keeping them selected. */
    public static void moveEntryEntity(Control control, boolean down) {
        Optional<int[]> rows = getSelectRowsWithValidate(control);
        if (!rows.isPresent()) {
            return;
        }
        EntryGrid grid = (EntryGrid) control;
        if (down) {
            control.getModel().moveEntryRowsDown(grid.getEntryKey(), rows.get());
        } else {
            control.getModel().moveEntryRowsUp(grid.getEntryKey(), rows.get());
        }
        int[] moved = rows.get().clone();
        int count = control.getModel().getEntryRowCount(grid.getEntryKey());
        for (int i = 0; i < moved.length; i++) {
            moved[i] = Math.max(0, Math.min(count - 1, moved[i] + (down ? 1 : -1)));
        }
        grid.selectRows(moved, moved[0]);
    }
}
