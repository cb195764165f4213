/*
 * Two unrelated helpers: one formats amount cells of a list column while the column's data is
 * packaged, and the other lists an entity's property names from its metadata.
 */
package kd.epm.emr.common.adjust.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Reads entity metadata. */
public class DynUtils {

    /** Text shown instead of an amount the user may not see. */
    public static final String NO_PERM_TEXT = "******";

    /** Shows the amount of an amount column plainly (no trailing zeros), or masked when the user may not see the row. */
    public static void formatNumber(PackageDataEvent e, boolean noPermission) {
        if (noPermission) {
            // The mask is set before the value is read, so even a zero or empty amount shows as
            // asterisks.
            e.setFormatValue(NO_PERM_TEXT);
            return;
        }
        // The event's source must be a ColumnDesc; the cell value is looked up in the row data by
        // that column's key.
        Object value = e.getRowData().get(((ColumnDesc) e.getSource()).getKey());
        // Values that are not BigDecimal get no format value from this method.
        if (value instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal) value;
            // Zero shows as blank; other amounts get grouping and at most 8 decimals with trailing
            // zeros dropped, so 1234.5000 shows as 1,234.5 and 0.123456789 as 0.12345679.
            e.setFormatValue(amount.signum() == 0 ? "" : new DecimalFormat("#,##0.########").format(amount));
        }
    }

    /** The names of the entity's own properties. */
    public static List<String> getDynamicTypeProperties(String entityNumber) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityNumber).getProperties()) {
            names.add(p.getName());
        }
        return names;
    }
}
