/*
 * Exercises the articulation-check rule list, the check-report list and its note, pass, recheck
 * and detail pages, the formula editor, the scope tabs and the rule import, all against one rule
 * and one stored failed result. Each test runs `DATA` or a string-edited copy of it, so that
 * changing one substring, such as the right formula or a member range, is enough to change the
 * scenario. Some tests call `ArticulationCheckServiceHelper` directly after a run has loaded the
 * data, then reopen a page with serialized parameters to check what it shows. `fromReportList` and
 * `importing` hold the shared navigation steps.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/**
 * Articulation checks. Model M1 / BM1 (E01 100, E02 250; see DataAdjustData), template T01, scheme RS1,
 * rule CK01 "V(BM1 amount E01) + V(BM1 amount E02) = 360" and its failed check report.
 */
public class ArticulationCheckTest {
    /**
     * Catalog 92 ("BAL") sits under root 91, and `longnumber` repeats that path.
     */
    static final String EMR_TEMPLATECATALOG = "[{\"id\": 91, \"number\": \"root\", \"name\": \"All\", \"model\": 1, \"parent\": 0, \"longnumber\": \"root\"},"
            + " {\"id\": 92, \"number\": \"BAL\", \"name\": \"Balances\", \"model\": 1, \"parent\": 91, \"longnumber\": \"root.BAL\"}]";
    /**
     * T01 is in template group 81 and catalog 92; group 81 is the link to the report scheme below.
     */
    static final String EMR_TEMPLATEENTITY = "[{\"id\": 71, \"number\": \"T01\", \"name\": \"Balance\", \"model\": 1, \"group\": 81, \"templatecatalog\": 92, \"versionnumber\": 1, \"status\": \"1\"}]";
    /**
     * The left side adds E01's and E02's BM1 amounts and the right side is 360, compared with "="
     * and a tolerance of 0. With the seeded 100 and 250, the left side is 350, so 350 - 360 gives
     * -10 and the check fails.
     */
    static final String EMR_ARTCHECK = "[{\"id\": 4001, \"number\": \"CK01\", \"name\": \"Total\", \"model\": 1, \"businessmodel\": 21, \"reportscheme\": 61, \"status\": \"1\", \"allowamount\": 0, \"chkeffecttype\": \"1\", \"chkreporttype\": \"1\", \"leftformula\": \"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")+V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E02\\\")\", \"lformulatemp\": \"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")+V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E02\\\")\", \"rightformula\": \"360\", \"rformulatemp\": \"360\", \"comparetype\": \"=\", \"multitemplate\": [71]}]";
    /**
     * The stored result for E01 (member 102) matches that run: `resulttype` "2" is listed as
     * failed, `leftresult` keeps the two terms joined by ";", and `calcresultexpr` is -10.
     */
    static final String EMR_ARTCHECKRPT = "[{\"id\": 5000000001, \"artcheck\": 4001, \"model\": 1, \"reportscheme\": 61, \"maindimmem\": 102, \"resulttype\": \"2\", \"leftresult\": \"100;250\", \"rightresult\": \"\", \"fulllformula\": \"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")+V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E02\\\")\", \"fullrformula\": \"360\", \"calcresultexpr\": \"-10\", \"note\": \"first\"}]";
    /**
     * The scheme's only template entry points at group 81, which brings in T01.
     */
    static final String EMR_RPTSCHEME = "[{\"id\": 61, \"number\": \"RS1\", \"name\": \"Monthly scheme\", \"model\": 1, \"businessmodel\": 21,"
            + " \"temps_entryentiry\": [{\"id\": 611, \"tempgroup\": 81}]}]";
    /**
     * `MODEL` is continued with a leading comma, so every key here joins the same JSON object as
     * the model data.
     */
    static final String DATA = MODEL + String.format(",\"emr_templatecatalog\": %s, \"emr_templateentity\": %s, \"emr_artcheck\": %s, \"emr_artcheckrpt\": %s,"
            + " \"emr_rptscheme\": %s", EMR_TEMPLATECATALOG, EMR_TEMPLATEENTITY, EMR_ARTCHECK, EMR_ARTCHECKRPT, EMR_RPTSCHEME);
    static final String LIST = "emr_artcheck_list";

    /**
     * Removing the rule's name after the copy relies on both copies sharing the name "Total".
     */
    @Test
    public void theListDisablesCopiesAndStartsANewRule() {
        // `bar_delete` is clicked before any row is selected, and it only yields the "select a
        // row" message. The disable and the copy each select 4001 again.
        Host host = run(script(DATA, LIST, "\"model\": 1",
                "{\"set\": \"businessmodel\", \"value\": 21}, {\"set\": \"rptscheme\", \"value\": 61},"
                        + "{\"item\": \"bar_delete\", \"on\": \"toolbarap\"}, {\"select\": [4001]}, {\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [4001]}, {\"item\": \"bar_copy\", \"on\": \"toolbarap\"}, {\"item\": \"bar_new\", \"on\": \"toolbarap\"}"));
        String all = text(host.getLines());
        assertTrue(all, all.contains("请选择具体行。"));
        assertTrue(all, all.contains("禁用成功。"));
        assertTrue(all, all.contains("复制成功。"));
        // The disable stored status "0" on the original rule.
        assertEquals("0", QueryServiceHelper.queryOne("emr_artcheck", "status", new QFilter("id", "=", 4001L).toArray()).getString("status"));
        // The copy keeps the name "Total", so exactly two rules carry it.
        assertEquals(2, QueryServiceHelper.query("emr_artcheck", "id", new QFilter("name", "=", "Total").toArray()).size());
        assertTrue(all, all.contains("\"formId\":\"emr_artcheck_baseinfo\",\"showType\":\"Modal\""));
        // the new rule's base info is refused without a name
        String f = ", \"form\": \"emr_artcheck_baseinfo\"}";
        all = text(host.step("{\"click\": \"btn_confirm\"" + f));
        assertTrue(all, all.contains("请填写名称。"));
    }

    /** The check report list (menu) of BM1 / RS1 (picked in their F7s) for E01's view, on template T01, then the given steps. */
    static Host fromReportList(String data, String steps) {
        // `String.replace` replaces every occurrence, so each check-report row whose text has
        // "reportscheme": 61 followed by "maindimmem" also gains business model 21. The scheme
        // gains main dimension 11 and a dimension entry bound to `maindimmem`. Callers' data must
        // keep these exact substrings, because a replace that finds nothing changes nothing
        // silently.
        return run(script(data.replace("\"tempgroup\": 81}]", "\"tempgroup\": 81}], \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11},"
                + " \"dims_entryentity\": [{\"id\": 612, \"dim\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"fieldname\": \"maindimmem\"}]")
                .replace("\"reportscheme\": 61, \"maindimmem\"", "\"businessmodel\": 21, \"reportscheme\": 61, \"maindimmem\""),
                "emr_artcheckrpt_list", "\"model\": 1", "{\"f7\": \"businessmodel\"}, {\"pick\": [21]}, {\"f7\": \"rptscheme\"}, {\"pick\": [61]},"
                        + " {\"f7\": \"dim_Entity_emr_struct_view\"}, {\"pick\": [41]}, {\"tab\": \"tabpageap_template\", \"on\": \"tabap\"},"
                        + " {\"node\": \"71\", \"on\": \"treeviewap\"}, " + steps));
    }

    @Test
    public void theNoteShowsTheFormulaAndAppendsANewNote() {
        Host host = fromReportList(DATA, "{\"hyperlink\": \"note\", \"row\": 0},"
                + " {\"set\": \"newnote\", \"value\": \"checked with finance\", \"form\": \"emr_artcheck_note\"},"
                + " {\"item\": \"bar_save\", \"on\": \"toolbarap\", \"form\": \"emr_artcheck_note\"}");
        assertNoException(host);
        String all = text(host.getLines());
        // the template sits under its catalog; E01's stored result is listed
        assertTrue(all, all.contains("{\"id\":\"92\",\"parentid\":\"91\",\"text\":\"BAL Balances\",\"disabled\":false,\"isOpened\":false,\"leaf\":false,"
                + "\"children\":[{\"id\":\"71\",\"parentid\":\"92\""));
        // the view F7 lists the main dimension's view
        assertTrue(all, all.contains("\"form\":\"bos_listf7\",\"key\":\"billlistap\",\"rows\":[[41,"));
        // The row starts with "0", then id 5000000001 and its failed result.
        assertTrue(all, all.contains("\"key\":\"billlistap\",\"rows\":[[\"0\",5000000001,\"不通过\""));
        assertTrue(all, all.contains("[Business model 1.Amount,entity=E01]+[Business model 1.Amount,entity=E02] = 360"));
        // the note link opens the note only, it locates no formula in a report
        assertFalse(all, all.contains("无法定位"));
        // The note page shows the left result as the stored "100;250" reformatted with two
        // decimals and joined by "+".
        assertTrue(all, all.contains("\"field\":\"leftresult\",\"value\":\"100.00+250.00\""));
        // The new note is appended to the existing "first" on a new line, so the earlier text is
        // kept.
        assertEquals("first\nchecked with finance", QueryServiceHelper.queryOne("emr_artcheckrpt", "note",
                new QFilter("id", "=", 5000000001L).toArray()).getString("note"));
    }

    /** Quitting an edited note asks to save it; "Yes" stores the note and closes the page. */
    @Test
    public void quittingAnEditedNoteSavesItOnYes() {
        // Quit comes after an edit, so the page asks first, and the "Yes" answer is what stores
        // the note.
        Host host = fromReportList(DATA, "{\"hyperlink\": \"note\", \"row\": 0},"
                + " {\"set\": \"newnote\", \"value\": \"checked with finance\", \"form\": \"emr_artcheck_note\"},"
                + " {\"item\": \"bar_quit\", \"on\": \"toolbarap\", \"form\": \"emr_artcheck_note\"},"
                + " {\"answer\": \"Yes\", \"form\": \"emr_artcheck_note\"}");
        assertNoException(host);
        assertEquals("first\nchecked with finance", QueryServiceHelper.queryOne("emr_artcheckrpt", "note",
                new QFilter("id", "=", 5000000001L).toArray()).getString("note"));
    }

    /** Force pass of a failed report asks for a note before it passes it. */
    @Test
    public void aForcePassNeedsANote() {
        // `btnok` is clicked on the note dialog without entering a note, so the pass is refused
        // with a request for one.
        Host host = fromReportList(DATA, "{\"select\": [5000000001]}, {\"item\": \"bar_pass\", \"on\": \"toolbarap\"},"
                + " {\"click\": \"btnok\", \"form\": \"emr_artforcepassnote\"}");
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("请输入批注。"));
    }

    /**
     * With the right side at 350, the sum 100 + 250 equals it exactly, so the recheck passes.
     */
    @Test
    public void aRecheckRunsAsATaskAndTheListShowsItsOutcome() {
        // CK01 made "... = 350": the stored failed report passes on recheck and the refreshed list shows it
        Host host = fromReportList(DATA.replace("\"rightformula\": \"360\"", "\"rightformula\": \"350\""),
                "{\"select\": [5000000001]}, {\"item\": \"bar_recheck\", \"on\": \"toolbarap\"}");
        assertNoException(host);
        String all = text(host.getLines());
        // The recheck is handed to the client as a `chkTask` callback that names the task class,
        // and the result comes back through that callback.
        assertTrue(all, all.contains("\"callBack\":\"chkTask\",\"params\":{\"taskClassName\":\"kd.epm.emr.business.rules.articulationcheck.task.ChkCheckTask\""));
        int done = all.indexOf("\"kind\":\"success\",\"text\":\"勾稽检查完成。\"");
        // The passed row has to appear after the completion message, which shows that the list was
        // refreshed after the task ended, not before it.
        assertTrue(all, done > 0 && all.indexOf("\"key\":\"billlistap\",\"rows\":[[\"0\",5000000001,\"通过\"", done) > done);
        // a side that cannot be computed comes back as the task's error
        host = fromReportList(DATA.replace("\"rightformula\": \"360\"", "\"rightformula\": \"360)\""),
                "{\"select\": [5000000001]}, {\"item\": \"bar_recheck\", \"on\": \"toolbarap\"}");
        all = text(host.getLines());
        assertTrue(all, all.contains("\"kind\":\"error\",\"text\":\"CK01: Invalid expression: 360)\""));
    }

    @Test
    public void aRuleComparesItsSidesWithinTheTolerance() {
        // Run only to load `DATA` into the store; the script has no steps.
        run(script(DATA, LIST, "\"model\": 1", ""));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(4001L, "emr_artcheck");
        Map<String, String> members = new HashMap<>();
        // The rule is checked with an empty member map and without a view, and the result matches
        // the stored failed report.
        DynamicObject rpt = ArticulationCheckServiceHelper.checkRule(rule, members, null);
        assertEquals("2", rpt.getString("resulttype"));
        assertEquals("-10", rpt.getString("calcresultexpr"));
        assertEquals("100;250", rpt.getString("leftresult"));
        // A tolerance of 10 covers the difference of -10, so the same sides now pass.
        rule.set("allowamount", new java.math.BigDecimal("10"));
        assertEquals("1", ArticulationCheckServiceHelper.checkRule(rule, members, null).getString("resulttype"));
        // The tolerance of 10 stays set, and 350 < 360 holds anyway, so "<" passes too.
        rule.set("comparetype", "<");
        assertEquals("1", ArticulationCheckServiceHelper.checkRule(rule, members, null).getString("resulttype"));
    }

    @Test
    public void aCheckRunWritesARowTheCheckReportListShows() {
        Host host = run(script(DATA, LIST, "\"model\": 1", ""));
        ArticulationCheckServiceHelper.removeTemplateReportMap(1L, null, 61L);
        Map<String, ReportRecordDimMember> dims = new HashMap<>();
        // The map is keyed by the dimension number "Entity" and gives E02's member 103 within view
        // 41.
        dims.put("Entity", new ReportRecordDimMember(103L, "E02", "Entity 02", 41L, null));
        // The run writes one row for T01 (id 71) and returns the ids it wrote.
        List<Long> written = ArticulationCheckServiceHelper.execCheckUp(host.getView(), 1L, 61L, dims, "Entity", 71L);
        assertEquals(1, written.size());
        // A template model that carries only id 71 is serialized into the page parameters as
        // `temp_model`.
        TemplateModel<EmrTemplateInfo> tpl = new TemplateModel<>();
        EmrTemplateInfo info = new EmrTemplateInfo();
        info.setId(71L);
        tpl.setTemplateBaseInfo(info);
        // the list of one report's check results: E02's new row only (E01's stored row is filtered out)
        host = Host.run(script("", "emr_artcheckrpt_report", "\"KEY_MODEL_ID\": 1, \"rptscheme_id\": 61,"
                + " \"temp_model\": \"" + ObjectSerialUtil.toByteSerialized(tpl) + "\"", ""));
        // the report page hands the record dimensions over as a map of ids (the list reads it when it loads again)
        Map<String, Long> filter = new HashMap<>();
        // 103 is E02's member id, so only the row just written matches the filter.
        filter.put("maindimmem", 103L);
        host.getView().getFormShowParameter().setCustomParam("filter_map", filter);
        BillList list = host.getView().getControl("billlistap");
        list.refresh();
        assertEquals(1, list.getRealCount());
        assertEquals(written.get(0), list.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
        String shown = String.valueOf(list.getQingData(0, 10).get("rows"));
        // The list shows the failed result next to the raw left result "100;250".
        assertTrue(shown, shown.contains("不通过, 100;250"));
        assertTrue(shown, shown.contains("[Business model 1.Amount,entity=E01]+[Business model 1.Amount,entity=E02] = 360"));
        assertNoException(host);
    }

    @Test
    public void theFormulaEditorShowsTheRuleAndOpensItsVFormula() {
        run(script(DATA, LIST, "\"model\": 1", ""));
        // The rule is loaded into the edit model, which is serialized into `checkmodel` exactly as
        // the rule's page receives it.
        ChkFormulaModel cm = new ChkFormulaModel();
        cm.setEdit(true);
        cm.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(4001L, "emr_artcheck"));
        // the rule's page (as the list opens it to edit CK01) shows the formula editor in its "formula" panel
        Host host = Host.run(script("", "emr_artcheck_mainpage", "\"KEY_MODEL_ID\": 1, \"businessmodel_id\": 21, \"rptscheme_id\": 61, \"checkmodel\": \""
                        + ObjectSerialUtil.toByteSerialized(cm) + "\"", ""));
        String all = text(host.getLines());
        // The editor replaces each V term with a generated `formula_fx_` placeholder; the pattern
        // captures the two placeholders on the left side of "= 360", and `group(1)` is E01's term.
        Matcher m = Pattern.compile("\"data\":\"(formula_fx_\\w+)\\+(formula_fx_\\w+) = 360\"").matcher(all);
        assertTrue(all, m.find());
        // a click on the left V formula opens its setting with that formula
        all = text(host.step("{\"event\": \"formulasettingtext\", \"name\": \"f(x)\", \"args\": \"" + m.group(1) + "\", \"form\": \"emr_artcheck_formula\"}"));
        assertTrue(all, all.contains("\"formId\":\"emr_artcheckformula_v\",\"showType\":\"Modal\""));
        // The dialog's callback is the placeholder id, so its result returns to that slot of the
        // editor.
        assertTrue(all, all.contains("\"callBack\":\"" + m.group(1) + "\""));
        assertTrue(all, all.contains("\"formula\":\"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")\""));
        // confirm hands the whole formula (member included) back to the editor
        all = text(host.step("{\"click\": \"confirm\", \"form\": \"emr_artcheckformula_v\"}"));
        // Confirm returns the whole V formula, member argument included, as the return value for
        // that slot.
        assertTrue(all, all.contains("\"change\":\"return\",\"form\":\"emr_artcheckformula_v\",\"data\":\"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")\""));
        assertNoException(host);
    }

    /** CK01 excludes E02; its page's include tab (tab key "tabpageapincludescope") shows no member of the exclude range. */
    @Test
    public void theIncludeTabLeavesOutTheExcludedMembers() {
        // CK01 gains a member range on dimension 11 that names member 103 (E02) with bound type
        // "2"; after the run, the rule is loaded from the store with that range.
        run(script(DATA.replace("\"multitemplate\": [71]", "\"multitemplate\": [71], \"memberrange\": [{\"id\": 4012,"
                + " \"dimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"dimnumber\": \"Entity\", \"dimname\": \"Entity\", \"boundtype\": \"2\","
                + " \"member\": 103, \"membernumber\": \"E02\", \"membername\": \"Entity 02\", \"scope\": 0}]"), LIST, "\"model\": 1", ""));
        ChkFormulaModel cm = new ChkFormulaModel();
        cm.setEdit(true);
        cm.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(4001L, "emr_artcheck"));
        Host host = Host.run(script("", "emr_artcheck_mainpage", "\"KEY_MODEL_ID\": 1, \"businessmodel_id\": 21, \"rptscheme_id\": 61, \"checkmodel\": \""
                + ObjectSerialUtil.toByteSerialized(cm) + "\"", "{\"tab\": \"tabpageapincludescope\", \"on\": \"tabap\", \"form\": \"emr_artcheck_scope\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        // "Entity 02" is E02's name, so its absence shows that the excluded member is not listed
        // on the include tab.
        assertFalse(all, all.contains("Entity 02"));
    }

    /** The list's import dialog (as btn_import opens it), the workbook uploaded when one is given, OK clicked. */
    static Host importing(String[]... rows) {
        // Opens the rule list with business model 21 and scheme 61 and clicks `btn_import`; the
        // dialog is then found as the view whose parameters carry `rptscheme_id`, so its form id
        // is never written out.
        Host host = run(script(DATA, LIST, "\"model\": 1", "{\"set\": \"businessmodel\", \"value\": 21}, {\"set\": \"rptscheme\", \"value\": 61},"
                + "{\"item\": \"btn_import\", \"on\": \"toolbarap\"}"));
        kd.bos.form.IFormView dialog = null;
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if (v.getFormShowParameter().getCustomParam("rptscheme_id") != null) {
                dialog = v;
            }
        }
        assertTrue(text(host.getLines()), dialog != null);
        // With no rows, no workbook is uploaded and OK is clicked on an empty dialog. Otherwise
        // `rows[0]` is the header row.
        if (rows.length > 0) {
            host.step(kd.epm.emr.formplugin.base.BaseData.upload("artcheck.xlsx", dialog.getFormShowParameter().getFormId(), rows));
        }
        host.step("{\"click\": \"btnok\", \"form\": \"" + dialog.getFormShowParameter().getFormId() + "\"}");
        return host;
    }

    @Test
    public void theImportAddsAndUpdatesRulesAndNeedsAFile() {
        // The header names the rule columns; "templates" gives template numbers, not ids.
        String[] head = {"number", "name", "allowamount", "chkeffecttype", "chkreporttype", "status", "description", "lformulatemp", "comparetype", "rformulatemp", "templates"};
        // CK01 already exists and is updated in place, while CK02 is new.
        Host host = importing(head, new String[]{"CK01", "Total renamed", "5", "1", "1", "1", "", "V(\"BM1\",\"amount\",\"entity.E01\")", "=", "100", "T01"},
                new String[]{"CK02", "Second", "", "1", "1", "1", "imported", "V(\"BM1\",\"amount\",\"entity.E02\")", ">", "200", "T01"});
        String all = text(host.getLines());
        assertTrue(all, all.contains("导入成功。"));
        assertNoException(host);
        assertEquals("Total renamed", QueryServiceHelper.queryOne("emr_artcheck", "name", new QFilter("id", "=", 4001L).toArray()).getString("name"));
        DynamicObject added = QueryServiceHelper.queryOne("emr_artcheck", "id,leftformula,rightformula,comparetype,reportscheme",
                new QFilter("number", "=", "CK02").toArray());
        assertEquals("V(\"BM1\",\"amount\",\"entity.E02\")", added.getString("leftformula"));
        assertEquals(">", added.getString("comparetype"));
        // The new rule's report scheme, 61, comes from the list selection, and the template number
        // T01 resolves to id 71.
        assertEquals(61L, added.getLong("reportscheme"));
        assertEquals(71L, BusinessDataServiceHelper.loadSingle(added.getLong("id"), "emr_artcheck")
                .getDynamicObjectCollection("multitemplate").get(0).getDynamicObject("fbasedataid").getLong("id"));
        // OK without an uploaded file only asks for one
        all = text(importing().getLines());
        // The count of 1 shows that the fresh run started from `DATA` alone and that the refused
        // import added nothing.
        assertTrue(all, all.contains("请先上传导入文件。"));
        assertEquals(1, QueryServiceHelper.query("emr_artcheck", "id", new QFilter[0]).size());
    }

    @Test
    public void theDetailReportShowsTheRuleAndItsDetailRows() {
        // A second result row, 5000000002, is appended after "first": a detail row of CK01 that
        // has only E01's term, so 100 - 360 gives -260.
        String detail = "\"note\": \"first\"}, {\"id\": 5000000002, \"artcheck\": 4001, \"model\": 1, \"reportscheme\": 61, \"maindimmem\": 102,"
                + " \"resulttype\": \"2\", \"isdetail\": \"1\", \"leftresult\": \"100\", \"fulllformula\": \"V(\\\"BM1\\\",\\\"amount\\\",\\\"entity.E01\\\")\","
                + " \"fullrformula\": \"360\", \"calcresultexpr\": \"-260\"}]";
        // CK01 checks per detail member of Entity: its result's link opens the detail report
        Host host = fromReportList(DATA.replace("\"note\": \"first\"}]", detail).replace("\"multitemplate\": [71]",
                "\"multitemplate\": [71], \"memberrange\": [{\"id\": 4011, \"dimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"boundtype\": \"3\"}]"),
                "{\"hyperlink\": \"resulttype\", \"row\": 0}");
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"form\":\"emr_artchecktrpt_detail\",\"pageId\""));
        assertTrue(all, all.contains("\"field\":\"number\",\"value\":\"CK01\""));
        assertTrue(all, all.contains("\"field\":\"formula\",\"value\":\"[Business model 1.Amount,entity=E01]+[Business model 1.Amount,entity=E02] = 360\""));
        // only the detail row of the rule, with its own formula in words
        BillList list = host.getActiveView().getControl("billlistap");
        // The stored summary row 5000000001 is left out, and only the detail row is listed.
        assertEquals(1, list.getRealCount());
        assertEquals(5000000002L, list.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
        String shown = String.valueOf(list.getQingData(0, 10).get("rows"));
        // The detail row shows its own one-term formula, not the rule's full formula.
        assertTrue(shown, shown.contains("[Business model 1.Amount,entity=E01] = 360"));
    }
}
