/*
 * Reads the focused row of an entry grid from a form plug-in's data model. An index outside the
 * grid becomes -1, so callers get either a valid row or null.
 */
package kd.epm.emr.business.report.export.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The row chosen in an entry grid of an export page. */
public class ExportSchemeSelectionHelper {

    /** The focused row of the entry, or -1. */
    public static int getSelectRow(AbstractFormPlugin plugin, String entryKey) {
        IDataModel model = plugin.getView().getModel();
        int row = model.getEntryCurrentRowIndex(entryKey);
        // A negative index, or one at or past the row count (for example 3 in a grid of 3 rows),
        // gives -1.
        return row >= 0 && row < model.getEntryRowCount(entryKey) ? row : -1;
    }

    /** The focused row's data, or null. */
    public static DynamicObject getSelectDynamicObject(AbstractFormPlugin plugin, String entryKey) {
        int row = getSelectRow(plugin, entryKey);
        return row < 0 ? null : plugin.getView().getModel().getEntryRowEntity(entryKey, row);
    }
}
