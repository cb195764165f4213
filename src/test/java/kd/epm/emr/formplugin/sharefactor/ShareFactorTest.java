/*
 * Drives the share factor list, the edit page and its popups over the shared model, querying
 * storage after each run. Static factor SF01 keeps its per-member values as a JSON string. Dynamic
 * factor SF02 is referenced from rule R01's logic expression, and that reference blocks its
 * disable, delete and type change. Variants of DATA are built by string replace, and popups are
 * reached through the session's views or the Host's active view.
 */
package kd.epm.emr.formplugin.sharefactor;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * Share factors. Model M1 / domain D1 / business model BM1 (see DataAdjustData) with static factor SF01
 * (entity E01 60, E02 40) and dynamic factor SF02, used by share rule R01.
 */
public class ShareFactorTest {
    /**
     * SF01 (type 1) stores its rows in factor as escaped JSON: 60 for E01 (member 102) and 40 for
     * E02 (member 103), each row a colDataList of dimension cells. Both factors list their
     * dimension fields by beanid.
     */
    static final String FACTORS = "[{\"id\": 1001, \"number\": \"SF01\", \"name\": \"Headcount\", \"model\": 1, \"domain\": 21, \"bizmodel\": 31, \"status\": \"1\", \"type\": \"1\", \"createtime\": \"2024-01-02\", \"factor\": \"[{\\\"value\\\":\\\"60\\\",\\\"colDataList\\\":[{\\\"number\\\":\\\"entity\\\",\\\"val\\\":\\\"E01\\\",\\\"memberId\\\":102}]},{\\\"value\\\":\\\"40\\\",\\\"colDataList\\\":[{\\\"number\\\":\\\"entity\\\",\\\"val\\\":\\\"E02\\\",\\\"memberId\\\":103}]}]\", \"emr_sharefactor_dimfield\": [{\"id\": 10011, \"beanid\": 51}]}, {\"id\": 1002, \"number\": \"SF02\", \"name\": \"Area\", \"model\": 1, \"domain\": 21, \"bizmodel\": 31, \"status\": \"1\", \"type\": \"2\", \"createtime\": \"2024-01-01\", \"emr_sharefactor_dimfield\": [{\"id\": 10021, \"beanid\": 51}, {\"id\": 10022, \"beanid\": 52}]}]";
    /**
     * R01 refers to factor 1002 through shareRuleFactorPageVO.shareFactorId inside its segment
     * expression; this is the link that makes SF02 count as used.
     */
    static final String RULES = "[{\"id\": 3001, \"number\": \"R01\", \"name\": \"Share rent\", \"model\": 1, \"domain\": 21, \"ruletype\": \"2\", \"entryentity\": [{\"id\": 30011, \"segment_number\": \"L1\", \"segment_name\": \"Logic 1\", \"segment_expression\": \"{\\\"shareRuleFactorPageVO\\\":{\\\"shareFactorId\\\":1002}}\"}]}]";
    static final String DATA = MODEL + String.format(",\"emr_sharefactor_entity\": %s, \"emr_rule_entity\": %s", FACTORS, RULES);

    @Test
    public void theListDisablesAndDeletesOnlyFactorsNoRuleUses() {
        // Delete is pressed before any row is selected. Both rows are then disabled and deleted,
        // with Yes answered to the confirm, and add opens the edit page.
        Host host = run(script(DATA, "emr_sharefactor_list", "\"model\": 1",
                "{\"set\": \"domain\", \"value\": 21}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [0, 1], \"on\": \"entryentity\"}, {\"item\": \"btn_disable\", \"on\": \"toolbarap\"},"
                        + "{\"item\": \"btn_delete\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"}, {\"item\": \"btn_add\", \"on\": \"toolbarap\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("请先选择“业务模型”。"));
        assertTrue(all, all.contains("请选择数据。"));
        // Disable succeeds for SF01 and fails for SF02 because R01 references it; the failure line
        // names the factor and the rule by number and name.
        assertTrue(all, all.contains("成功禁用1条数据，失败1条数据。 | SF02_Area：被分摊规则“R01_Share rent”引用，禁用失败。"));
        assertTrue(all, all.contains("成功删除1条数据，失败1条数据。"));
        // SF01 is deleted, while SF02 remains; its disable failed, so it stays at status 1.
        assertFalse(QueryServiceHelper.exists("emr_sharefactor_entity", 1001L));
        assertEquals("1", QueryServiceHelper.queryOne("emr_sharefactor_entity", "status", new QFilter("id", "=", 1002L).toArray()).getString("status"));
        assertTrue(all, all.contains("\"formId\":\"emr_sharefactor_edit\",\"showType\":\"MainNewTabPage\""));
    }

    @Test
    public void editingAStaticFactorSavesItsRowsAsJson() {
        // factor_id 1001 opens SF01 for editing, and its rows show in an embedded
        // emr_sharefactor_show form.
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1001", ""));
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"form\":\"emr_sharefactor_show\""));
        // name is a locale value, so it is set on the model through OrmLocaleValue rather than by
        // a set step.
        OrmLocaleValue name = new OrmLocaleValue();
        name.setLocaleValue("Headcount 2025");
        host.getView().getModel().setValue("name", name);
        // The first save is refused with the too-many-factors message. After maxcount is set to
        // 10, SF01's two rows fit and the save succeeds.
        all = text(host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_sharefactor_edit\"}"));
        assertTrue(all, all.contains("因子数量超过了最大上限。"));
        host.step("{\"set\": \"maxcount\", \"value\": 10, \"form\": \"emr_sharefactor_edit\"}");
        all = text(host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_sharefactor_edit\"}"));
        assertNoException(host);
        assertTrue(all, all.contains("保存成功。"));
        DynamicObject factor = QueryServiceHelper.queryOne("emr_sharefactor_entity", "name,factor", new QFilter("id", "=", 1001L).toArray());
        // The rows are written back into factor as JSON, values and member ids kept.
        assertTrue(factor.getString("factor"), factor.getString("factor").contains("\"value\":\"60\""));
        assertTrue(factor.getString("factor"), factor.getString("factor").contains("\"memberId\":103"));
    }

    @Test
    public void theDataRangePopupReturnsTheChosenMembersToTheEditPage() {
        // Opens SF02's data range popup and then the member picker, adds members 102 and 103 from
        // the left tree, and confirms both popups.
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1002",
                "{\"click\": \"datarange\"}, {\"click\": \"members\"}, {\"node\": \"102\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"node\": \"103\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}, {\"click\": \"btnok\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"formId\":\"emr_rule_factors_select\",\"showType\":\"Modal\",\"caption\":\"数据范围\""));
        assertTrue(all, all.contains("\"form\":\"epbs_memberf8\""));
        // The field shows the range in words: the dimension, then each member name with its range
        // type.
        assertEquals("Entity[(Entity 01.仅成员,Entity 02.仅成员)]", host.getView().getModel().getValue("datarange"));
        // The structured range is kept in the page cache under datarange, with member numbers and
        // the field number.
        String range = host.getView().getPageCache().get("datarange");
        assertTrue(range, range.contains("\"number\":\"E01\"") && range.contains("\"number\":\"E02\"") && range.contains("\"fieldNumber\":\"entity\""));
    }

    @Test
    public void theDimensionFieldPopupListsTheModelsDimensionsAndReturnsTheChosenOnes() {
        // the popup's shape; BM1's metric Amount (54) is left out of the choice
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1001",
                "{\"click\": \"dimfield\"}, {\"select\": [], \"on\": \"entryentity\"}, {\"click\": \"btnok\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"formId\":\"emr_sharedimfield_select\",\"showType\":\"Modal\""));
        // The params carry SF01's current field 51 as the selected ids, and Amount 54 as excluded.
        assertTrue(all, all.contains("\"dimfield_selectids\":\"[51]\",\"expressIds\":[54]"));
        // Row 0 starts out selected from those ids.
        assertTrue(all, all.contains("\"key\":\"entryentity\",\"method\":\"selectRows\",\"args\":[\"[0]\",0]"));
        assertTrue(all, all.contains("请选择维度/字段。"));
        // Three dimension rows are listed, Amount left out; row 2 is period.
        assertEquals(3, host.getActiveView().getModel().getEntryEntity("entryentity").size());
        assertEquals("period", host.getActiveView().getModel().getEntryRowEntity("entryentity", 2).getString("number"));
        // Selecting only row 2 makes the result Period alone, written with a trailing separator.
        host.step("{\"select\": [2], \"on\": \"entryentity\"}");
        all = text(host.step("{\"click\": \"btnok\"}"));
        assertNoException(host);
        assertEquals("Period;", host.getView().getModel().getValue("dimfield"));
        assertTrue(all, all.contains("\"close\",\"form\":\"emr_sharedimfield_select\""));
        // The factor grid gains a text column keyed sf_ plus the field number.
        assertTrue(all, all.contains("\"name\":\"Period\",\"type\":\"TextEditElement\",\"key\":\"sf_period\""));
    }

    @Test
    public void theDetailImportReadsTheStaticFactorsRowsFromAWorkbook() {
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1001", ""));
        // The import button sits on the advanced toolbar of the embedded show form.
        host.step("{\"item\": \"import\", \"on\": \"advcontoolbarap\", \"form\": \"emr_sharefactor_show\"}");
        IFormView dialog = null;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            // The dialog is found by its plug-in class, and its form id is then read from that
            // view.
            if (v.getFormShowParameter().getCustPlugins().contains(ShareFactorDetailsImportBasePlugin.class.getName())) {
                dialog = v;
            }
        }
        assertTrue(text(host.getLines()), dialog != null);
        // The header names the entity dimension and the value column. E01 is given as number|name
        // to show that this form is accepted too.
        host.step(kd.epm.emr.formplugin.base.BaseData.upload("factor.xlsx", dialog.getFormShowParameter().getFormId(),
                new String[][] {{"entity", "value"}, {"E02", "70"}, {"E01|Entity 01", "30"}}));
        String all = text(host.step("{\"click\": \"btnok\", \"form\": \"" + dialog.getFormShowParameter().getFormId() + "\"}"));
        assertNoException(host);
        assertTrue(all, all.contains("导入成功。"));
        // the rows read, as the dialog hands them back (E02 by number, E01 as "number|name")
        String rows = JSON.toJSONString(((kd.bos.mvc.form.FormView) dialog).getReturnData());
        assertTrue(rows, rows.contains("\"value\":\"70\"") && rows.contains("\"memberId\":103,\"number\":\"entity\",\"val\":\"E02\""));
        assertTrue(rows, rows.contains("\"value\":\"30\"") && rows.contains("\"memberId\":102,\"number\":\"entity\",\"val\":\"E01\""));
        // the factor page takes them into its grid when the dialog closes
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if ("emr_sharefactor_show".equals(v.getFormShowParameter().getFormId())) {
                // Each grid row holds the member in sf_entity_id and the value in
                // sf_xhgbsharefactor_val.
                String grid = String.valueOf(v.getModel().getDataEntity(true));
                assertTrue(grid, grid.contains("sf_entity_id=103") && grid.contains("sf_xhgbsharefactor_val=70")
                        && grid.contains("sf_entity_id=102") && grid.contains("sf_xhgbsharefactor_val=30"));
            }
        }
    }

    /** SF03: dynamic, source field Amount (54), dimension field Entity; no rule uses it. BM1 data: E01 100, E02 250. */
    static final String SF03_DATA = DATA.replace("}]}], \"emr_rule_entity", "}]}, {\"id\": 1003, \"number\": \"SF03\", \"name\": \"Sales\", \"model\": 1, \"domain\": 21,"
            + " \"bizmodel\": 31, \"status\": \"1\", \"type\": \"2\", \"field\": {\"$ref\": \"emr_relationmodelentity\", \"id\": 54},"
            + " \"emr_sharefactor_dimfield\": [{\"id\": 10031, \"beanid\": 51}]}], \"emr_rule_entity");

    @Test
    public void aDynamicFactorsReportTabSumsItsSourceFieldPerDimensionMember() {
        // Opening a dynamic factor loads a report tab into staticdyncontent in place of the static
        // grid.
        Host host = run(script(SF03_DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1003", ""));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"formId\":\"emr_sharefactor_dynreport\",\"showType\":\"NewTabPage\",\"targetKey\":\"staticdyncontent\""));
        // One row per Entity member, shown as number|name with the summed Amount (E01 100, E02
        // 250); the count label matches the two rows.
        assertTrue(all, all.contains("\"form\":\"emr_sharefactor_dynreport\",\"key\":\"reportlistap\",\"rows\":[[\"E01|Entity 01\",\"100\"],[\"E02|Entity 02\",\"250\"]]"));
        assertTrue(all, all.contains("\"key\":\"countlabel\",\"method\":\"setText\",\"args\":[\"共2条\"]"));
    }

    @Test
    public void aDynamicFactorsReportKeepsToItsDataRange() {
        // Limits the data range to E02 (103), so the reloaded report keeps only 250.
        Host host = run(script(SF03_DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1003",
                "{\"click\": \"datarange\"}, {\"click\": \"members\"}, {\"node\": \"103\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"click\": \"btn_sure\"}, {\"click\": \"btnok\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"form\":\"emr_sharefactor_dynreport\",\"key\":\"reportlistap\",\"rows\":[[\"E02|Entity 02\",\"250\"]]"));
    }

    @Test
    public void theTipsPageShowsTheTitleAndOpensTheFailureDetail() {
        // The tips page is opened with its plug-in class name as the form.
        String tips = "kd.epm.emr.formplugin.sharefactor.ShareFactorTipsPlugin";
        // The title and detail come in as params; isAllSuccess false leaves the detail button
        // visible, and clicking it opens the detail.
        Host host = run(script(DATA, tips, "\"title\": \"导入完成：成功 1 条，失败 1 条。\", \"isAllSuccess\": false, \"detail\": \"SF02_Area：编码重复。\\n\"",
                "{\"click\": \"buttonap\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"key\":\"title\",\"method\":\"setText\",\"args\":[\"导入完成：成功 1 条，失败 1 条。\"]"));
        assertTrue(all, all.contains("\"formId\":\"emr_sharefactor_tipdetail\",\"showType\":\"Modal\""));
        assertEquals("SF02_Area：编码重复。\n", host.getActiveView().getModel().getValue("text"));
        // With isAllSuccess true, buttonap is hidden.
        all = text(run(script(DATA, tips, "\"title\": \"OK\", \"isAllSuccess\": true", "")).getLines());
        assertTrue(all, all.contains("\"change\":\"visible\",\"form\":\"sharefactortipsplugin\",\"keys\":[\"buttonap\"],\"value\":false"));
    }

    @Test
    public void factorsExportedFromTheListAreImportedIntoAnotherDomain() {
        // domain D2 (22) of the same model; SF01 and SF02 exported from D1 are imported into it; no file is refused
        String data = DATA.replace("\"dimensions\":\"11,12,13,14,15\"}]", "\"dimensions\":\"11,12,13,14,15\"},"
                + " {\"id\":22,\"number\":\"D2\",\"name\":\"Domain 2\",\"model\":1,\"dimensions\":\"11,12,13,14,15\"}]");
        Host host = run(script(data, "emr_sharefactor_list", "\"model\": 1", "{\"set\": \"domain\", \"value\": 21},"
                + "{\"select\": [0, 1], \"on\": \"entryentity\"}, {\"item\": \"btn_export\", \"on\": \"toolbarap\"}"));
        // Export answers with a download action.
        assertTrue(text(host.getLines()), text(host.getLines()).contains("\"action\":\"download\""));
        host.step("{\"set\": \"domain\", \"value\": 22}");
        // Imports under D2. OK pressed before any upload is refused with the upload message.
        String all = text(host.step("{\"item\": \"btn_import\", \"on\": \"toolbarap\"}"))
                + text(host.step("{\"click\": \"btnok\", \"form\": \"emr_sharefactor_import\"}"));
        assertTrue(all, all.contains("\"formId\":\"emr_sharefactor_import\",\"showType\":\"Modal\""));
        assertTrue(all, all.contains("请先上传导入文件。"));
        // Uploads the file the export downloaded.
        host.step("{\"upload\": \"sharefactor.dts\", \"download\": true, \"form\": \"emr_sharefactor_import\"}");
        all = text(host.step("{\"click\": \"btnok\", \"form\": \"emr_sharefactor_import\"}"));
        assertNoException(host);
        assertTrue(all, all.contains("导入成功，共导入 2 条分摊因子。"));
        DynamicObject copy = QueryServiceHelper.queryOne("emr_sharefactor_entity", "id,name,factor",
                new QFilter[]{new QFilter("number", "=", "SF01"), new QFilter("domain", "=", 22L)});
        // SF01 is copied under domain 22 with a new id, its name and rows kept; the original 1001
        // stays in place.
        assertTrue(copy != null && copy.getLong("id") != 1001L && "Headcount".equals(copy.getString("name")));
        assertTrue(copy.getString("factor"), copy.getString("factor").contains("\"memberId\":103"));
        assertTrue(QueryServiceHelper.exists("emr_sharefactor_entity", 1001L));
    }

    @Test
    public void openingAFactorARuleUsesShowsItAsStored() {
        // SF02 (dynamic) is used by share rule R01: loading its type is no change of type by the user
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1002", ""));
        // Loading the stored type 2 into the model must not trigger the type-change refusal.
        String all = text(host.getLines());
        assertFalse(all, all.contains("不可以修改类型"));
        assertEquals("2", host.getView().getModel().getValue("type"));
    }

    @Test
    public void aTypeChangeOfAFactorARuleUsesIsRefusedEachTime() {
        // SF02 (dynamic) is used by share rule R01
        Host host = run(script(DATA, "emr_sharefactor_edit", "\"model\": 1, \"domain\": 21, \"factor_id\": 1002", ""));
        // The type is set twice, and each attempt is refused while type stays 2.
        assertTrue(text(host.step("{\"set\": \"type\", \"value\": \"1\"}")).contains("不可以修改类型"));
        assertTrue(text(host.step("{\"set\": \"type\", \"value\": \"1\"}")).contains("不可以修改类型"));
        assertEquals("2", host.getView().getModel().getValue("type"));
    }
}
