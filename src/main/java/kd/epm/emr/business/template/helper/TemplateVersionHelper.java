/*
 * Sorts template rows into version families and picks among them. A row's family is its group, or
 * its own id when the group is empty or zero. Its version is versionnumber, read as zero when
 * absent. The filters cut a row collection in place, either to each family's highest version or to
 * whole families of selected rows. newVersion copies a row into the family's next version number,
 * and versionControlFilter queries rows and then keeps only the current versions.
 */
package kd.epm.emr.business.template.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Template versions: templates of one group are versions of each other; only the highest version is current. */
public class TemplateVersionHelper {

    /** "V" with the version number to one decimal, e.g. V1.0, V2.1. */
    public static String formatVersionNumber(BigDecimal version) {
        BigDecimal v = version == null ? BigDecimal.ONE : version;
        // The scale is at least one but keeps every significant decimal: 2 gives V2.0, 1.50 strips
        // to 1.5 and gives V1.5, 2.15 gives V2.15, and 10 (stripped to 1E+1, scale -1) gives
        // V10.0.
        return "V" + v.setScale(Math.max(1, v.stripTrailingZeros().scale()), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Falls back to template.versionnumber when the plain field is null and the row has that
     * property. Non-BigDecimal values are parsed from their string form, and a missing value
     * counts as zero, so it sorts below every real version.
     */
    private static BigDecimal versionOf(DynamicObject row) {
        Object v = row.get("versionnumber");
        if (v == null && row.containsProperty("template.versionnumber")) {
            v = row.get("template.versionnumber");
        }
        return v instanceof BigDecimal ? (BigDecimal) v : v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    private static Object groupKey(DynamicObject row) {
        Object group = row.get("group");
        // A null or zero group means the template stands alone, so its own id becomes the key.
        return group == null || (group instanceof Number && ((Number) group).longValue() == 0L) ? row.get("id") : group;
    }

    /** Keeps in the rows only the current (highest) version of each group. */
    public static void filterVersionTemplateTree(Collection<DynamicObject> rows, String entity) {
        Map<Object, DynamicObject> newest = new HashMap<>();
        for (DynamicObject row : rows) {
            Object key = groupKey(row);
            DynamicObject cur = newest.get(key);
            // The comparison is strict, so among equal versions the first row iterated is kept.
            if (cur == null || versionOf(row).compareTo(versionOf(cur)) > 0) {
                newest.put(key, row);
            }
        }
        Set<DynamicObject> keep = new HashSet<>(newest.values());
        rows.removeIf(r -> !keep.contains(r));
    }

    /** Keeps in the rows every version of the groups of the selected templates. */
    public static void filterVersionTemplateTree(Collection<DynamicObject> rows, String entity, List<Long> selectIds) {
        // the ids may come back from a JSON page cache as Integers
        Set<Long> selected = new HashSet<>();
        // The cast lets the loop take whatever element types the list really holds: Numbers are
        // widened, and anything else is parsed from its string, throwing NumberFormatException if
        // it is not numeric.
        for (Object id : (List<?>) selectIds) {
            selected.add(id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id)));
        }
        Set<Object> groups = new HashSet<>();
        for (DynamicObject row : rows) {
            if (selected.contains(row.getLong("id"))) {
                groups.add(groupKey(row));
            }
        }
        // Every row sharing a family with a selected row survives; with no selected ids the
        // collection is emptied.
        rows.removeIf(r -> !groups.contains(groupKey(r)));
    }

    /**
     * A new version of the group: a copy of the template (without one, of the group's current version) with the
     * group's next version number; returns the new template's id.
     */
    public static long newVersion(String entity, Long group, Long templateId) {
        DynamicObject src = null;
        // A null or zero templateId copies the group's highest version; otherwise the row with
        // that id is the source.
        boolean newest = templateId == null || templateId == 0L;
        BigDecimal max = BigDecimal.ZERO;
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,versionnumber", new QFilter[] {new QFilter("group", "=", group)})) {
            if (newest ? src == null || versionOf(row).compareTo(versionOf(src)) > 0 : templateId == row.getLong("id")) {
                src = row;
            }
            // The maximum covers every row of the group, so the copy always ranks above all
            // versions: copying V1.0 from a group holding V1.0 and V3.0 yields V4.0.
            max = max.max(versionOf(row));
        }
        // the copy takes every field of the row, not only those the versions were compared by
        src = BusinessDataServiceHelper.loadSingle(src.getPkValue(), entity);
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String k : src.getValues().keySet()) {
            // Skipping id lets the save assign a fresh key instead of overwriting the source.
            if (!"id".equals(k)) {
                copy.set(k, src.get(k));
            }
        }
        copy.set("versionnumber", max.add(BigDecimal.ONE));
        SaveServiceHelper.save(new DynamicObject[] {copy});
        return copy.getLong("id");
    }

    /** The current versions among the template rows the filters select. */
    public static Collection<DynamicObject> versionControlFilter(String entity, QFilter[] filters) {
        // Wrapping in an ArrayList lets the in-place filter remove from it; survivors stay ordered
        // by number.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity,
                "id,number,name,templatecatalog.id,versionnumber,group", filters, "number"));
        filterVersionTemplateTree(rows, entity);
        return rows;
    }
}
