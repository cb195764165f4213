/*
 * Checks the page dimension combination setting opened from the template list of model 1. The seed
 * joins TemplateMultiDimAreaTest.DATA with a root report scheme catalog 70 and, in some tests,
 * schemes or saved settings. Choosing a tree node loads that node's settings into the sub page.
 * The dimension picker lists only the model's other dimensions. Saving writes the entry rows in
 * their order, reopening shows them, and deleting entry rows leaves each remaining row with its
 * own member.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * The page dimension combination setting (its list button is hidden in this app, the item still opens it):
 * the report scheme catalogs on the left, the setting of the chosen node in a sub page, and a picker of the
 * model's dimensions other than entity, year and period ones.
 */
public class ViewDimSettingTest {

    @Test
    public void theSettingOpensWithItsTreeSubPageAndDimensionPicker() {
        standin.Store.get().reset();
        // Catalog 70 is the only scheme catalog, a root of model 1 with parent 0.
        Host host = Host.run("{\"data\": {" + TemplateMultiDimAreaTest.DATA + ","
                + "\"emr_reportschemecatalog\": [{\"id\": 70, \"number\": \"root\", \"name\": \"Schemes\", \"model\": 1, \"parent\": 0}]"
                + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1}}");
        // The item opens the setting form together with its sub page, and the tree shows the
        // catalog name.
        String text = host.step("{\"item\": \"btn_viewdimsetting\", \"on\": \"toolbarap\"}").toString();
        assertTrue(text, text.contains("\"open\",\"form\":\"emr_viewdimsetting\"") && text.contains("\"text\":\"Schemes\"")
                && text.contains("\"open\",\"form\":\"emr_viewdimsetting_sub\"") && !text.contains("exception"));
        // Choosing node 70 reloads the sub page with that node's id as a parameter.
        text = host.step("{\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"formId\":\"emr_viewdimsetting_sub\"") && text.contains("\"nodeId\":70"));
        // The picker is a list F7 whose output carries the text checked here; no exception may be
        // printed.
        text = host.step("{\"item\": \"btn_dimsetting\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"formId\":\"bos_listf7\"") && text.contains("页面维度组合设置") && !text.contains("exception"));
        // the picker lists the model's currency and scenario dimensions
        assertTrue(text, text.contains("\"rows\":[[\"Currency\"") && text.contains("[\"Scenario\"") && !text.contains("[\"Entity\""));
    }

    @Test
    public void aSettingIsSavedInItsOrderAndReopens() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMultiDimAreaTest.DATA + ","
                + "\"emr_reportschemecatalog\": [{\"id\": 70, \"number\": \"root\", \"name\": \"Schemes\", \"model\": 1, \"parent\": 0}]"
                + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1}}");
        host.step("{\"item\": \"btn_viewdimsetting\", \"on\": \"toolbarap\"}");
        host.step("{\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_viewdimsetting\"}");
        host.step("{\"item\": \"btn_dimsetting\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}");
        // Dimension 14 is picked, the dimension that the setting rows built by setting() refer to.
        host.step("{\"pick\": [14]}");
        // A new entry is named, then its currency cell opens the member F7, where member 402 is
        // chosen, added and confirmed.
        host.step("{\"op\": \"newentry\", \"on\": \"entryentity\", \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"set\": \"name\", \"value\": \"In yuan\", \"row\": 0, \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"click\": \"currency\", \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"node\": \"402\", \"on\": \"lefttree\", \"form\": \"epbs_memberf7\"}");
        host.step("{\"click\": \"btn_add\", \"form\": \"epbs_memberf7\"}");
        host.step("{\"click\": \"btn_sure\", \"form\": \"epbs_memberf7\"}");
        String text = host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}").toString();
        // The first entry row is saved with sequence 1.
        assertTrue(text, text.contains("\"name\":\"In yuan\",\"sequence\":1"));
        // Choosing the node again reloads the saved row, whose currency shows member Yuan.
        text = host.step("{\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"Currency\":\"Yuan\"") && !text.contains("exception"));
        // the reopened setting is unchanged: closing asks nothing
        text = host.step("{\"item\": \"btn_close\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"close\",\"form\":\"emr_viewdimsetting\"") && !text.contains("数据修改未保存"));
    }

    @Test
    public void theTreeOffersTheSchemesUnderTheirCatalogs() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMultiDimAreaTest.DATA + ","
                + "\"emr_reportschemecatalog\": [{\"id\": 70, \"number\": \"root\", \"name\": \"Schemes\", \"model\": 1, \"parent\": 0}],"
                + "\"emr_rptscheme\": [{\"id\": 71, \"number\": \"S1\", \"name\": \"Monthly\", \"model\": 1, \"reportschemecatalog\": 70}]"
                + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1}}");
        String text = host.step("{\"item\": \"btn_viewdimsetting\", \"on\": \"toolbarap\"}").toString();
        assertTrue(text, text.contains("{\"id\":\"71\",\"parentid\":\"70\",\"text\":\"Monthly\""));
    }

    /**
     * Builds one seed setting row under scheme 70. Its sequence is the id minus 80, and its single
     * detail has id id*10 and uses dimension 14 with the given member, so 81, 82 and 83 get
     * sequences 1, 2 and 3 and details 810, 820 and 830.
     */
    static String setting(int id, String name, int member) {
        return "{\"id\": " + id + ", \"model\": 1, \"rptscheme\": 70, \"name\": \"" + name + "\", \"sequence\": " + (id - 80)
                + ", \"details\": [{\"id\": " + (id * 10) + ", \"dimension\": 14, \"dimmember\": " + member + "}]}";
    }

    @Test
    public void deletingTwoRowsSavesTheRemainingRowWithItsOwnMember() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMultiDimAreaTest.DATA + ","
                + "\"emr_reportschemecatalog\": [{\"id\": 70, \"number\": \"root\", \"name\": \"Schemes\", \"model\": 1, \"parent\": 0}],"
                + "\"emr_reportdata_custseting\": [" + setting(81, "In yuan", 402) + "," + setting(82, "In dollars", 403) + "," + setting(83, "In euros", 404) + "]"
                + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1}}");
        host.step("{\"item\": \"btn_viewdimsetting\", \"on\": \"toolbarap\"}");
        host.step("{\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_viewdimsetting\"}");
        // Rows 0 and 1 are "In yuan" and "In dollars", leaving "In euros" as the only row.
        host.step("{\"select\": [0, 1], \"on\": \"entryentity\", \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"op\": \"deleteentry\", \"on\": \"entryentity\", \"form\": \"emr_viewdimsetting_sub\"}");
        // The check is on the exact message text printed after the save.
        String text = host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("保存成功。"));
        // The null filter reads every saved setting, which is sound only because the Store was
        // reset at the start of the test.
        DynamicObjectCollection saved = QueryServiceHelper.query("emr_reportdata_custseting", "name,details.dimmember", null);
        assertEquals(1, saved.size());
        assertEquals("In euros", saved.get(0).getString("name"));
        // The remaining row keeps its own member 404 rather than taking the member of a deleted
        // row.
        assertEquals(404L, saved.get(0).getLong("details.dimmember"));
    }
}
