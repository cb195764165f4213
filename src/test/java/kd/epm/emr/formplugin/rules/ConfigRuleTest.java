/*
 * Exercises the configuration rule editor emr_configrule_edit through RulesData.run. Each custom
 * event of the design control (save, write target, table info, variables) is sent as a JSON string
 * nested in the step args. Results are read back afterwards with QueryServiceHelper: the saved
 * rule and its data flow row are looked up by number and by the rule id.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/** The configuration rule editor: the data flow is saved with the rule; a rule without number is refused. */
public class ConfigRuleTest {

    @Test
    public void savesTheRuleAndItsDataFlow() {
        // The args hold a data field that is itself a JSON string (app "rule", no flow nodes).
        // That gives three levels of escaping: the Java literal, the step JSON and the inner data
        // JSON.
        String save = "{\"event\": \"customcontrolap\", \"name\": \"EVENT_SAVE\", \"args\": \"{\\\"data\\\": \\\"{\\\\\\\"app\\\\\\\": \\\\\\\"rule\\\\\\\", \\\\\\\"flowNodes\\\\\\\": []}\\\"}\"}";
        // The same save event is sent twice. The first is sent before rulenumber is set and must
        // be refused; the second follows setting number CR01 and a name.
        Host h = RulesData.run("emr_configrule_edit", "\"model\": 1, \"domain\": 21, \"categoryId\": \"23\", \"categoryName\": \"Config\", \"datamodel\": 0",
                save + ", {\"set\": \"rulenumber\", \"value\": \"CR01\"}, {\"set\": \"rulename\", \"value\": \"Config rule 1\"}, " + save);
        String all = RulesData.text(h);
        assertTrue(all, all.contains("规则编码不能为空。"));
        assertTrue(all, all.contains("保存成功。"));
        DynamicObject rule = QueryServiceHelper.queryOne("emr_rule_entity", "id,ruletype", new QFilter[]{new QFilter("number", "=", "CR01")});
        // A rule saved from this editor is stored with ruletype "5".
        assertEquals("5", rule.getString("ruletype"));
        // The data flow is stored as a separate epdm_dm_cps_model row, linked by linkrowid to the
        // rule id. Its content carries the page's model id 1 as a string.
        DynamicObject flow = QueryServiceHelper.queryOne("epdm_dm_cps_model", "content", new QFilter[]{new QFilter("linkrowid", "=", rule.getLong("id"))});
        assertTrue(flow.getString("content"), flow.getString("content").contains("\"modelId\":\"1\""));
    }

    @Test
    public void writeTargetPageOpensFromTheDesignAndNeedsATargetModel() {
        // The write target event must open emr_configrule_target. The following btnok click, with
        // no target model chosen, must produce the required-model message.
        Host h = RulesData.run("emr_configrule_edit", "\"model\": 1, \"domain\": 21, \"categoryId\": \"23\", \"categoryName\": \"Config\", \"datamodel\": 0",
                "{\"event\": \"customcontrolap\", \"name\": \"EVENT_WRITE_TARGET\", \"args\": \"{\\\"data\\\": \\\"{}\\\"}\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_configrule_target\""));
        assertTrue(all, all.contains("请选择“目标数据模型”。"));
    }

    @Test
    public void designGetsTheTableFieldsAndTheDomainVariables() {
        // Table info is asked for model 1 and business model 31. The reply must list amount as a
        // metric field, interperiod among the fields and Entity first among the dimensions.
        Host h = RulesData.run("emr_configrule_edit", "\"model\": 1, \"domain\": 21, \"categoryId\": \"23\", \"categoryName\": \"Config\", \"datamodel\": 0",
                "{\"event\": \"customcontrolap\", \"name\": \"EVENT_QUERY_TABLE_INFO\", \"args\": \"{\\\"data\\\": {\\\"modelId\\\": 1, \\\"bizModelId\\\": 31}}\"},"
                        + "{\"event\": \"customcontrolap\", \"name\": \"EVENT_GET_VARIABLES\", \"args\": \"{}\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"number\":\"amount\",\"metric\":true"));
        assertTrue(all, all.contains("\"number\":\"interperiod\""));
        assertTrue(all, all.contains("\"dimension\":[{\"number\":\"Entity\""));
    }
}
