/*
 * Static helpers for the list pages of articulation check reports. They add the standard columns
 * and the formula column, show the result type as a localized name and the rule's formula in words
 * while rows are packaged, and append notes to many reports in one save. They also select the
 * rules whose member ranges include a given set of members. Formulas are put into words by
 * ChkFormulaServiceHelper, and rule scope is decided by ArticulationCheckServiceHelper.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;

/** The lists of check reports: their columns, the formula shown in words, result texts and notes. */
public class ChkCheckReportListHelper {
    /**
     * Only static members; no instances are made.
     */
    private ChkCheckReportListHelper() {
    }

    /** "left compare right" in words (a judge formula has no right side). */
    public static String getChineseFormula(String lformula, String rformula, String compareType, long modelId) {
        String left = ChkFormulaServiceHelper.translateChkformla(lformula, modelId);
        // A null or empty right side returns the translated left side alone.
        if (rformula == null || rformula.isEmpty()) {
            return left;
        }
        // A missing comparison is shown as "=". For example, left "A", right "B" and a null
        // comparison give "A' = B'", where each side is its translated form.
        return left + " " + (compareType == null ? "=" : compareType) + " " + ChkFormulaServiceHelper.translateChkformla(rformula, modelId);
    }

    /** The note after an edit: the note as written when overwriting, else the new note added on a new line. */
    public static String appendNote(String note, String newNote, boolean isOverwrite) {
        // A blank new note, or overwrite mode, returns the current note unchanged (empty when
        // null). For example, "a" plus "b" gives "a\nb", and "" plus "b" gives "b".
        if (isOverwrite || newNote == null || newNote.trim().isEmpty()) {
            return note == null ? "" : note;
        }
        return note == null || note.isEmpty() ? newNote : note + "\n" + newNote;
    }

    /** Adds the note to each of the reports and saves them. */
    public static void batchNoteReports(IFormView view, List<Object> ids, String note) {
        DynamicObject[] reps = BusinessDataServiceHelper.load(ArticulationCheckServiceHelper.REPORT, "id,note", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject rep : reps) {
            rep.set("note", appendNote(rep.getString("note"), note, false));
        }
        SaveServiceHelper.save(reps);
        // The count shown is the number of reports loaded and saved, which can be fewer than the
        // ids passed in.
        view.showSuccessNotification(ResManager.loadKDString("已批注%s条报告。", "ChkCheckReportListHelper_0", "epm-emr-business", reps.length));
    }

    public static ListColumn createNewColumn(String key, String caption) {
        // The key is used both as the column key and as the list field it shows.
        ListColumn c = new ListColumn();
        c.setKey(key);
        c.setListFieldKey(key);
        c.setCaption(new LocaleString(caption));
        return c;
    }

    /** The columns every check report list shows first: rule number and name, result, note. */
    public static void createListColumns(BeforeCreateListColumnsArgs args) {
        String[][] cols = {{"artcheck.number", ResManager.loadKDString("编码", "ChkCheckReportListHelper_1", "epm-emr-business")},
                {"artcheck.name", ResManager.loadKDString("名称", "ChkCheckReportListHelper_2", "epm-emr-business")},
                {"resulttype", ResManager.loadKDString("检查结果", "ChkCheckReportListHelper_3", "epm-emr-business")},
                {"note", ResManager.loadKDString("批注", "ChkCheckReportListHelper_4", "epm-emr-business")}};
        for (String[] c : cols) {
            // A column is skipped when one with the same list field key already exists, so calling
            // this again adds no duplicates.
            if (args.getListColumns().stream().noneMatch(x -> c[0].equals(x.getListFieldKey()))) {
                args.addListColumn(createNewColumn(c[0], c[1]));
            }
        }
    }

    /** Inserts the formula column at the index (or at the end when the list is shorter). */
    public static void addFormulaColumn(List<IListColumn> columns, int index) {
        ListColumn c = createNewColumn("checkformula", ResManager.loadKDString("勾稽公式", "ChkCheckReportListHelper_5", "epm-emr-business"));
        // The index must not be negative. An index past the end is clamped to the list size, which
        // appends the column.
        columns.add(Math.min(index, columns.size()), c);
    }

    /** The rules whose member ranges take in the members (dimension number to member id). */
    public static Set<Long> getArticulationInUnScopeMems(Set<Long> checkIds, Map<String, Long> members) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(ArticulationCheckServiceHelper.RULE, "id,memberrange.boundtype,memberrange.dimnumber,memberrange.member",
                new QFilter[]{new QFilter("id", "in", checkIds)})) {
            // Scope is decided per rule from its loaded member-range fields.
            if (ArticulationCheckServiceHelper.inScope(rule, members)) {
                ids.add(rule.getLong("id"));
            }
        }
        return ids;
    }

    public static void packageData(PackageDataEvent e, IPageCache pageCache, long modelId) {
        packageData(e, pageCache, modelId, false);
    }

    /** Shows the result type as its name and the formula in words. */
    public static void packageData(PackageDataEvent e, IPageCache pageCache, long modelId, boolean isData) {
        // Only events raised for a column description are handled; others are left as they are.
        if (!(e.getSource() instanceof AbstractColumnDesc)) {
            return;
        }
        String key = ((AbstractColumnDesc) e.getSource()).getKey();
        DynamicObject row = e.getRowData();
        if ("resulttype".equals(key) && row != null) {
            String type = row.getString("resulttype");
            for (ChkResultTypeEnum t : ChkResultTypeEnum.values()) {
                // The stored value is compared with each type's index written as a string. A value
                // that matches no type keeps its raw display.
                if (String.valueOf(t.getIndex()).equals(type)) {
                    e.setFormatValue(resultName(t));
                }
            }
        } else if ("checkformula".equals(key) && row != null && row.containsProperty("artcheck")) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ArticulationCheckServiceHelper.RULE, "lformulatemp,rformulatemp,comparetype",
                    new QFilter[]{new QFilter("id", "=", row.get("artcheck") instanceof DynamicObject ? ((DynamicObject) row.get("artcheck")).getPkValue() : row.get("artcheck"))});
            // If the rule is no longer found, the formula cell keeps whatever it already shows.
            if (rule != null) {
                e.setFormatValue(getChineseFormula(rule.getString("lformulatemp"), rule.getString("rformulatemp"), rule.getString("comparetype"), modelId));
            }
        }
    }

    private static String resultName(ChkResultTypeEnum t) {
        switch (t) {
            case PASS:
                return ResManager.loadKDString("通过", "ChkCheckReportListHelper_6", "epm-emr-business");
            case UNPASS:
                return ResManager.loadKDString("不通过", "ChkCheckReportListHelper_7", "epm-emr-business");
            case FORCEPASS:
                return ResManager.loadKDString("强制通过", "ChkCheckReportListHelper_8", "epm-emr-business");
            // Any other result type, such as not yet checked, is shown as unchecked.
            default:
                return ResManager.loadKDString("未检查", "ChkCheckReportListHelper_9", "epm-emr-business");
        }
    }
}
