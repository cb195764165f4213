/*
 * Reads long ids out of report rows, whatever shape the field takes, and builds a
 * TemplateReportPostman for a set of template ids.
 */
package kd.epm.emr.business.report.postman;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Makes postmen and reads ids out of report rows. */
public class ReportPostmanFactory {

    /** The id a row holds in a field: the id of the row it references, or the number stored; 0 when none. A row read
     * without that field gives the field of its stored row. */
    public static Long getId(DynamicObject row, String field) {
        // Taken only when the row has none of the three field forms but has an id and a named
        // type. The stored row is queried by id for just id and the field, and getId runs again on
        // the result; a missing stored row gives 0.
        if (!row.containsProperty(field) && !row.containsProperty(field + ".id") && !row.containsProperty(field + "_id")
                && row.containsProperty("id") && row.getDynamicObjectType().getName() != null) {
            // a row read with other fields (a list row queried for its numbers and names): the field of the stored row
            DynamicObject stored = QueryServiceHelper.queryOne(row.getDynamicObjectType().getName(), "id," + field,
                    new QFilter[] {new QFilter("id", "=", row.get("id"))});
            return stored == null ? 0L : getId(stored, field);
        }
        // Tries the field, then "field.id", then "field_id", so a reference, its id column or a
        // flat id column all work.
        Object v = row.get(field);
        if (v == null && row.containsProperty(field + ".id")) {
            v = row.get(field + ".id");
        }
        if (v == null) {
            v = row.get(field + "_id");
        }
        // A referenced row yields its primary key.
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Example: "42" gives 42, and null or "" gives 0; other non-numeric text throws
        // NumberFormatException.
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }

    /** The templates (of one model) opened as reports without records; null when there are none. */
    public static AbstractReportPostman getReportPostmanByTemplate(List<Long> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return null;
        }
        TemplateReportPostman postman = null;
        // The postman takes the model of the first row returned, and tabs follow the query's row
        // order. Ids not found add no tab, so null is also returned when none match.
        for (DynamicObject t : QueryServiceHelper.query("emr_templateentity", "id,model.id", new QFilter[] {new QFilter("id", "in", templateIds)})) {
            if (postman == null) {
                postman = new TemplateReportPostman(t.getLong("model.id"));
            }
            // Template tabs have no report record, hence null.
            postman.addPair(t.getLong("id"), null);
        }
        return postman;
    }
}
