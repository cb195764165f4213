/*
 * Scripts the whole template flow through the Host: the template list creates template T3 on
 * domain 21, the sheet page selects cells and opens the area design page, a business model is
 * chosen, and the sheet page trades JSON with the client before saving. Shared helpers build that
 * state so each test starts from a designed area or an open design page. The tests then check the
 * saved area, a cross area's metric and row members, the sort and float settings pages, and
 * drag-and-drop within the row/column panel.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** A data area laid out on a relation business model is drawn on the sheet and saved with the template. */
public class TemplateAreaTest {
    /** The base data, with a domain routed on Entity and Currency, whose relation model BM1 names its fields after them. */
    static final String DATA = BaseData.MODEL.replace("\"dimensions\": \"11,12,13,14,15\"", "\"dimensions\": \"11,14\"")
            .replace("\"number\": \"entity\"", "\"number\": \"Entity\"").replace("\"number\": \"currency\"", "\"number\": \"Currency\"") + ","
            + "\"epbs_modelmanager\": [{\"id\": 2, \"model\": 1, \"user\": 1}],"
            + "\"emr_templatecatalog\": [{\"id\": 10, \"number\": \"root\", \"name\": \"All\", \"model\": 1, \"sequence\": 0},"
            + "{\"id\": 16, \"number\": \"C1\", \"name\": \"Balance\", \"model\": 1, \"parent\": {\"$ref\": \"emr_templatecatalog\", \"id\": 10}, \"sequence\": 1}],"
            + "\"emr_templateentity\": [{\"id\": 100, \"number\": \"T1\", \"name\": \"One\", \"model\": 1, \"group\": 1000, \"versionnumber\": 1,"
            + " \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 16}, \"businessdomain\": {\"$ref\": \"emr_businessdomain\", \"id\": 21}}]";

    /** The client's answer to the page's getSpreadJson request: the sheet's JSON. */
    static List<String> answer(Host host, String json) {
        // Each call replays the client's reply on the template process form and returns the lines
        // emitted for it, which callers then search for messages.
        return host.step("{\"sheetJson\": " + json + ", \"form\": \"emr_templateprocess\"}");
    }

    /** A new template T3 on domain D1 with the area design page open on the cells. */
    static Host areaDesign(String cells) {
        // Every test begins here, so the store is reset once per test; the tree checkbox is
        // cleared before catalog 16 is chosen, and the new template's base info form takes its
        // number, name and domain before btnok.
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1},"
                + "\"steps\": [{\"set\": \"treecheckbox\", \"value\": false}, {\"node\": \"16\", \"on\": \"templatecatalogtree\"}]}");
        host.step("{\"item\": \"btn_addtemplate\", \"on\": \"toolbarap\"}");
        host.step("{\"set\": \"number\", \"value\": \"T3\", \"form\": \"emr_templateentity\"}");
        host.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"Cash flow\"}, \"form\": \"emr_templateentity\"}");
        host.step("{\"set\": \"businessdomain\", \"value\": 21, \"form\": \"emr_templateentity\"}");
        host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        // The cells string is the range the area is made on: designedArea uses B3:B5, the other
        // tests B3:B4.
        host.step("{\"cells\": \"" + cells + "\", \"form\": \"emr_templateprocess\"}");
        host.step("{\"item\": \"btn_areasetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        return host;
    }

    /** A new template T3 on domain D1 with a data area B3:B5 laid out on BM1, drawn on its design page. */
    static Host designedArea() {
        Host host = areaDesign("B3:B5");
        // Business model 31 is BM1, the code the saved area later reports.
        List<String> lines = host.step("{\"set\": \"bizmodel\", \"value\": 31, \"form\": \"emr_area_design\"}");
        // the domain's route dimensions become page dimensions, the model's other fields row/column fields
        assertTrue(lines.toString(), lines.toString().contains("pagepanel_Entity") && lines.toString().contains("pagepanel_Currency")
                && lines.toString().contains("rankpanel_amount") && !lines.toString().contains("exception"));
        // Confirming makes the sheet page ask the client to run showAreaSetting; the answer that
        // follows supplies the sheet JSON that request waits for.
        lines = host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}");
        assertTrue(lines.toString(), lines.toString().contains("\"invokeMethod\":\"showAreaSetting\"") && !lines.toString().contains("exception"));
        lines = answer(host, "{\"name\":\"Sheet1\",\"cells\":[]}");
        // the page offers the new area and lays its row/column fields out
        assertTrue(lines.toString(), lines.toString().contains("\"method\":\"setComboItems\",\"args\":[[\"B3:B5\"]]")
                && lines.toString().contains("coldimpanel"));
        return host;
    }

    @Test
    public void aDataAreaOnARelationModelIsDrawnAndSavedWithTheTemplate() {
        Host host = designedArea();
        // back on the sheet, the area opens again for editing as the list report it is
        host.step("{\"item\": \"btn_back\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        host.step("{\"cells\": \"B3:B5\", \"form\": \"emr_templateprocess\"}");
        String text = host.step("{\"item\": \"btn_areasetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}").toString();
        // isNewArea false shows the area was stored with the template, and styletype 2 is the list
        // style this area kept, while the cross-area tests set it to 1.
        assertTrue(text, text.contains("\"isNewArea\":\"false\"") && text.contains("\"field\":\"styletype\",\"value\":\"2\"") && !text.contains("exception"));
        host.step("{\"op\": \"close\", \"form\": \"emr_area_design\"}");
        // Saving also asks the client for the sheet JSON, so the success message only appears once
        // answer supplies it; the entity is then read back and its data field parsed into a sheet
        // manager.
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        List<String> lines = answer(host, "{\"name\":\"Sheet1\",\"cells\":[]}");
        assertTrue(lines.toString(), lines.toString().contains("模板保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("emr_templateentity", "id,data", new QFilter[] {new QFilter("number", "=", "T3")});
        ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(saved.getString("data"));
        List<IDataAreaSetting> areas = sm.getAreaRanges();
        assertEquals(1, areas.size());
        assertEquals("B3:B5", areas.get(0).getAreaRange());
        assertEquals("BM1", areas.get(0).getBizModelNum());
    }

    @Test
    public void aCrossAreaOnARelationModelTakesTheModelsMetricAndRowMembers() {
        Host host = areaDesign("B3:B4");
        host.step("{\"set\": \"bizmodel\", \"value\": 31, \"form\": \"emr_area_design\"}");
        // Style type 1 makes a cross area, which needs a metric, so the first confirm below is
        // refused with a prompt to set one.
        host.step("{\"set\": \"styletype\", \"value\": \"1\", \"form\": \"emr_area_design\"}");
        // Dropping pagepanel_Entity on rankpanel moves Entity out of the page dimensions and into
        // the row/column fields.
        host.step("{\"event\": \"rankpanel\", \"name\": \"drop\", \"args\": \"{\\\"target\\\":\\\"rankpanel\\\",\\\"source\\\":\\\"pagepanel_Entity\\\"}\", \"form\": \"emr_area_design\"}");
        String text = host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}").toString();
        assertTrue(text, text.contains("请设置度量。"));
        host.step("{\"click\": \"setmetrics\", \"form\": \"emr_area_design\"}");
        host.step("{\"pick\": [53]}");
        host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}");
        // This answer sends the workbook form, with sheets and their sizes, unlike the
        // single-sheet form the other answers send.
        answer(host, "{\"sheets\": {\"Sheet1\": {\"name\": \"Sheet1\", \"rowCount\": 20, \"columnCount\": 8}}}");
        // the rows take entity members; a variable needs the entity to be a linked dimension first
        text = host.step("{\"type\": {\"A3\": \"E01\", \"A4\": \"$Cur\"}, \"on\": \"rowspread\", \"form\": \"emr_templateprocess\"}").toString();
        assertTrue(text, text.contains("\"v\":\"Entity 01\"") && text.contains("变量表达式错误：请先设置联动维。") && !text.contains("exception"));
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        text = answer(host, "{\"name\":\"Sheet1\",\"cells\":[]}").toString();
        assertTrue(text, text.contains("模板保存成功。"));
    }

    @Test
    public void theAreaOffersItsSortAndFloatSettings() {
        Host host = designedArea();
        // The sort page must open with the area's own range already filled into floatareas.
        List<String> lines = host.step("{\"item\": \"btn_sortsetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        assertTrue(lines.toString(), lines.toString().contains("\"formId\":\"epbs_floatsort_base\"") && !lines.toString().contains("exception")
                && lines.toString().contains("{\"change\":\"value\",\"form\":\"epbs_floatsort_base\",\"field\":\"floatareas\",\"value\":\"B3:B5\"}"));
        host.step("{\"op\": \"close\", \"form\": \"epbs_floatsort_base\"}");
        lines = host.step("{\"item\": \"btn_floatsetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        // a list area's float setting is the relation entry
        assertTrue(lines.toString(), lines.toString().contains("\"formId\":\"emr_floatsetting_show\"") && !lines.toString().contains("exception")
                && lines.toString().contains("{\"change\":\"visible\",\"form\":\"emr_floatsetting_show\",\"keys\":[\"rentryentity\"],\"value\":true}"));
    }

    @Test
    public void aFieldDroppedOnALinkVectorTakesItsPlaceInTheRowColumnPanel() {
        Host host = areaDesign("B3:B4");
        host.step("{\"set\": \"bizmodel\", \"value\": 31, \"form\": \"emr_area_design\"}");
        host.step("{\"set\": \"styletype\", \"value\": \"1\", \"form\": \"emr_area_design\"}");
        host.step("{\"event\": \"rankpanel\", \"name\": \"drop\", \"args\": \"{\\\"target\\\":\\\"rankpanel\\\",\\\"source\\\":\\\"pagepanel_Entity\\\"}\", \"form\": \"emr_area_design\"}");
        // Dropping Currency on rankpanel_Entity!vector places it just ahead of Entity, which the
        // assertion reads from the order of their keys in the output.
        String text = host.step("{\"event\": \"rankpanel\", \"name\": \"drop\", \"args\": \"{\\\"target\\\":\\\"rankpanel_Entity!vector\\\",\\\"source\\\":\\\"pagepanel_Currency\\\"}\", \"form\": \"emr_area_design\"}").toString();
        assertTrue(text, text.indexOf("\"key\":\"rankpanel_Currency\"") > 0 && text.indexOf("\"key\":\"rankpanel_Currency\"") < text.indexOf("\"key\":\"rankpanel_Entity\"")
                && !text.contains("exception"));
        // a metric moved within the panel onto the vector is no move to another panel
        host.step("{\"click\": \"setmetrics\", \"form\": \"emr_area_design\"}");
        host.step("{\"pick\": [53]}");
        text = host.step("{\"event\": \"rankpanel\", \"name\": \"drop\", \"args\": \"{\\\"target\\\":\\\"rankpanel_Entity!vector\\\",\\\"source\\\":\\\"rankpanel_amount\\\"}\", \"form\": \"emr_area_design\"}").toString();
        assertTrue(text, !text.contains("度量字段不允许拖动到隐藏维或页面维。") && !text.contains("exception"));
    }
}
