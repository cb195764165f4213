/*
 * Exercises the template design page, emr_templateprocess, opened from the template list. The
 * tests type cells and save, lay out a data area, and add a disclosure component. Every test
 * starts from designNewTemplate, which builds on TemplateListTest.openList and so on its seeded
 * store with catalog 11 selected. Each step names the form it acts on. Assertions read the lines a
 * step returns, the host's active view, or the records a save leaves behind.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import standin.Host;

/** A template added from the list is designed on its spread and saved with its sheet; data areas are laid out on the sheet. */
public class TemplateDesignTest {

    /** The template list with a new template T3 "Cash flow" opened for design (the spread the person types into). */
    static Host designNewTemplate() {
        // openList resets the store and clicks catalog 11, which is why the saved template is
        // later expected under catalog 11.
        Host host = TemplateListTest.openList();
        host.step("{\"item\": \"btn_addtemplate\", \"on\": \"toolbarap\"}");
        host.step("{\"set\": \"number\", \"value\": \"T3\", \"form\": \"emr_templateentity\"}");
        host.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"Cash flow\"}, \"form\": \"emr_templateentity\"}");
        // Domain 3 is seeded by TemplateListTest.DATA. Without a domain, the base info page
        // refuses to continue with the empty-business-model message.
        host.step("{\"set\": \"businessdomain\", \"value\": 3, \"form\": \"emr_templateentity\"}");
        // Confirming the base info page opens the design page, which then becomes the host's
        // active view.
        host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        return host;
    }

    @Test
    public void cellsTypedOnTheSpreadAreSavedWithTheTemplate() {
        Host host = designNewTemplate();
        FormView design = host.getActiveView();
        assertEquals("emr_templateprocess", design.getEntityId());
        host.step("{\"type\": {\"A1\": \"Cash\", \"A2\": \"Bank\"}}");
        // The save does not finish in one step. The page first asks the client for the sheet
        // through getSpreadJson, and the save completes only when the sheetJson answer below
        // arrives.
        List<String> lines = host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        assertTrue(lines.toString(), lines.toString().contains("getSpreadJson"));
        // the client answers with the sheet's JSON
        lines = host.step("{\"sheetJson\": {\"name\": \"Sheet1\", \"cells\": [{\"r\": 0, \"c\": 0, \"v\": \"Cash\"}, {\"r\": 1, \"c\": 0, \"v\": \"Bank\"}]}}");
        assertTrue(lines.toString(), lines.toString().contains("模板保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("emr_templateentity", "id,number,data,templatecatalog.id",
                new QFilter[] {new QFilter("number", "=", "T3"), new QFilter("status", "=", "1")}); // saved enabled
        // Catalog 11 is the node openList clicked, so a template added from the list is filed
        // under the catalog selected there.
        assertEquals(11L, saved.getLong("templatecatalog.id"));
        // The data column holds the serialized sheet. Cells are read back by zero-based row and
        // column, so r 0 c 0 and r 1 c 0 from the client answer must land as A1 and A2.
        ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(saved.getString("data"));
        assertEquals("Cash", sm.getSheet().getCell(0, 0).getValue());
        assertEquals("Bank", sm.getSheet().getCell(1, 0).getValue());
    }

    @Test
    public void aDataAreaNeedsRoomForItsHeadersAndOpensItsDesignPage() {
        Host host = designNewTemplate();
        // A1:B2 starts at the first row and column, which leaves no room above or to the left for
        // headers, so the area setting is refused.
        host.step("{\"cells\": \"A1:B2\"}");
        List<String> lines = host.step("{\"item\": \"btn_areasetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        assertTrue(lines.toString(), lines.toString().contains("数据区域上方和左侧需预留表头位置。"));
        // B3:C5 leaves rows 1 and 2 and column A free for headers. The area design page therefore
        // opens, with the range passed as its area parameter.
        host.step("{\"cells\": \"B3:C5\"}");
        lines = host.step("{\"item\": \"btn_areasetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        assertTrue(lines.toString(), lines.toString().contains("\"formId\":\"emr_area_design\"") && lines.toString().contains("\"area\":\"B3:C5\""));
        assertEquals("B3:C5", host.getActiveView().getModel().getValue("area"));
        // Confirming before a business model is picked is refused. TemplateMultiDimAreaTest picks
        // one and confirms successfully.
        lines = host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}");
        assertTrue(lines.toString(), lines.toString().contains("业务模型不能为空。"));
    }

    @Test
    public void componentsNeedTheDisclosureAppAndOpenForTheTemplate() {
        Host host = designNewTemplate();
        host.step("{\"cells\": \"A1\"}");
        List<String> lines = host.step("{\"item\": \"btn_component\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        // Model 1 has no fidm_model row yet, so the component button reports that the disclosure
        // app is not enabled. Loading a row into the store enables it within the same host run.
        assertTrue(lines.toString(), lines.toString().contains("当前体系未启用披露管理应用"));
        standin.Store.get().load(com.alibaba.fastjson.JSON.parseObject("{\"fidm_model\": [{\"id\": 7, \"number\": \"F1\", \"name\": \"Disclosure\", \"model\": 1}]}"));
        lines = host.step("{\"item\": \"btn_component\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        // The template has not been saved, so components are refused until the save and sheet
        // answer below create the template record.
        assertTrue(lines.toString(), lines.toString().contains("当前报表模板尚未保存，请先保存后再重试。"));
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        host.step("{\"sheetJson\": {\"name\": \"Sheet1\", \"cells\": [{\"r\": 0, \"c\": 0, \"v\": \"Cash\"}]}}");
        lines = host.step("{\"item\": \"btn_component\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        // The page opens for the selected cell A1, sent as the range A1:A1, and no exception may
        // occur on the way.
        assertTrue(lines.toString(), lines.toString().contains("\"formId\":\"emr_component_info\"") && lines.toString().contains("\"selectedarea\":\"A1:A1\"")
                && !lines.toString().contains("exception"));
        // a one-cell range stands for the whole sheet on the component page
        FormView component = host.getActiveView();
        assertEquals("emr_component_info", component.getEntityId());
        assertEquals("ALL", component.getModel().getValue("selectedarea"));
        lines = host.step("{\"click\": \"btn_confirm\", \"form\": \"emr_component_info\"}");
        // With number, name, catalog and scheme still empty, confirming is refused with the
        // required-fields message.
        assertTrue(lines.toString(), lines.toString().contains("请填写必填项。"));
        // a disclosure catalog and a report scheme of the template's group are picked; the component is saved
        long group = QueryServiceHelper.queryOne("emr_templateentity", "group", new QFilter[] {new QFilter("number", "=", "T3")}).getLong("group");
        standin.Store.get().load(com.alibaba.fastjson.JSON.parseObject("{\"fidm_catalog\": [{\"id\": 70, \"number\": \"C1\", \"name\": \"Sections\","
                + " \"model\": {\"$ref\": \"fidm_model\", \"id\": 7}, \"catalogtype\": \"1\"}], \"emr_rptscheme\": [{\"id\": 80, \"number\": \"S1\","
                + " \"name\": \"Monthly\", \"model\": 1, \"temps_entryentiry\": [{\"id\": 81, \"tempgroup\": " + group + "}]}]}"));
        host.step("{\"set\": \"number\", \"value\": \"CF-01\", \"form\": \"emr_component_info\"}");
        host.step("{\"set\": \"name\", \"value\": \"Cash section\", \"form\": \"emr_component_info\"}");
        host.step("{\"f7\": \"catalog\", \"form\": \"emr_component_info\"}");
        host.step("{\"pick\": [70]}");
        lines = host.step("{\"f7\": \"rptscheme\", \"form\": \"emr_component_info\"}");
        // The rows:[[ text shows that the scheme F7 lists at least one row, meaning scheme 80
        // matched the template's group.
        assertTrue(lines.toString(), lines.toString().contains("\"rows\":[[") && !lines.toString().contains("exception"));
        lines = host.step("{\"pick\": [80]}");
        assertTrue(lines.toString(), !lines.toString().contains("exception"));
        lines = host.step("{\"click\": \"btn_confirm\", \"form\": \"emr_component_info\"}");
        assertTrue(lines.toString(), lines.toString().contains("组件保存成功。"));
        // The component is stored in fidm_modulerepository under its number. Its catalog is the
        // picked 70, and its properties carry the template's group.
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "id,catalog,properties", new QFilter[] {new QFilter("number", "=", "CF-01")});
        assertEquals(70L, module.getLong("catalog"));
        assertTrue(module.getString("properties"), module.getString("properties").contains("\"group\":" + group));
        // a second component of the same number is refused
        host.step("{\"item\": \"btn_component\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        host.step("{\"set\": \"number\", \"value\": \"CF-01\", \"form\": \"emr_component_info\"}");
        host.step("{\"set\": \"name\", \"value\": \"Cash again\", \"form\": \"emr_component_info\"}");
        host.step("{\"f7\": \"catalog\", \"form\": \"emr_component_info\"}");
        host.step("{\"pick\": [70]}");
        host.step("{\"f7\": \"rptscheme\", \"form\": \"emr_component_info\"}");
        host.step("{\"pick\": [80]}");
        lines = host.step("{\"click\": \"btn_confirm\", \"form\": \"emr_component_info\"}");
        // The repeated number is refused before anything is written, so the step's lines must not
        // mention fidm_modulerepository at all.
        assertTrue(lines.toString(), lines.toString().contains("编码重复。") && !lines.toString().contains("fidm_modulerepository"));
    }
}
