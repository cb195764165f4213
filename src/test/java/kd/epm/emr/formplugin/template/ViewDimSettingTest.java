package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

/**
 * J21: the page dimension combination setting (its list button is hidden in this app, the item still opens it):
 * the report scheme catalogs on the left, the setting of the chosen node in a sub page, and a picker of the
 * model's dimensions other than entity, year and period ones.
 */
public class ViewDimSettingTest {

    @Test
    public void theSettingOpensWithItsTreeSubPageAndDimensionPicker() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMultiDimAreaTest.DATA + ","
                + "\"emr_reportschemecatalog\": [{\"id\": 70, \"number\": \"root\", \"name\": \"Schemes\", \"model\": 1, \"parent\": 0}]"
                + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1}}");
        String text = host.step("{\"item\": \"btn_viewdimsetting\", \"on\": \"toolbarap\"}").toString();
        assertTrue(text, text.contains("\"open\",\"form\":\"emr_viewdimsetting\"") && text.contains("\"text\":\"Schemes\"")
                && text.contains("\"open\",\"form\":\"emr_viewdimsetting_sub\"") && !text.contains("exception"));
        text = host.step("{\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"formId\":\"emr_viewdimsetting_sub\"") && text.contains("\"nodeId\":70"));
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
        host.step("{\"pick\": [14]}");
        host.step("{\"op\": \"newentry\", \"on\": \"entryentity\", \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"set\": \"name\", \"value\": \"In yuan\", \"row\": 0, \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"click\": \"currency\", \"form\": \"emr_viewdimsetting_sub\"}");
        host.step("{\"node\": \"402\", \"on\": \"lefttree\", \"form\": \"epbs_memberf7\"}");
        host.step("{\"click\": \"btn_add\", \"form\": \"epbs_memberf7\"}");
        host.step("{\"click\": \"btn_sure\", \"form\": \"epbs_memberf7\"}");
        String text = host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_viewdimsetting\"}").toString();
        assertTrue(text, text.contains("\"name\":\"In yuan\",\"sequence\":1"));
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
}
