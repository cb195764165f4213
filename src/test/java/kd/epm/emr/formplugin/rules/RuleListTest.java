package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** J49: the rule list: pick model and category, refuse an action without a selection, disable rules, new rule. */
public class RuleListTest {

    @Test
    public void disablesTheSelectedRulesAndOpensTheNewRuleChoice() {
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"},"
                + "{\"item\": \"bar_delete\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000081, 3000000082], \"on\": \"billlistap\"},"
                + "{\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"item\": \"bar_new\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"rows\":[[3000000081,\"R01\""));
        assertTrue(all, all.contains("请先选择要删除的规则。"));
        assertTrue(all, all.contains("已成功失效所选的业务规则。"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getString("status"));
        assertTrue(all, all.contains("\"formId\":\"emr_rule_create_pop\""));
        assertTrue(all, !all.contains("\"change\":\"exception\""));
    }

    @Test
    public void sortPageOpensFromTheList() {
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"item\": \"bar_order\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_rule_sort\""));
        DynamicObject r = BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity");
        assertEquals("R01", r.getString("number"));
    }

    @Test
    public void movesTheSelectedRuleToAnotherCategory() {
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"select\": [3000000081], \"on\": \"billlistap\"},"
                + "{\"item\": \"bar_move\", \"on\": \"toolbarap\"}, {\"set\": \"targetcategory\", \"value\": 11}, {\"click\": \"btn_ok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_moverule\""));
        assertEquals(11L, BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getLong("rulecategory_id"));
        // the list of category 70 now only shows R02
        assertTrue(all, all.contains("\"rows\":[[3000000082,\"R02\""));
    }

    @Test
    public void addsACategoryUnderTheSelectedOneAndRefusesADuplicateNumber() {
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"click\": \"btn_addnew\"},"
                + "{\"set\": \"number\", \"value\": \"C70\"}, {\"set\": \"name\", \"value\": \"Month end\"}, {\"op\": \"save\"},"
                + "{\"set\": \"number\", \"value\": \"C71\"}, {\"op\": \"save\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("”C70“编码重复。"));
        DynamicObject c = kd.bos.servicehelper.QueryServiceHelper.queryOne("emr_rule_category", "parent,sequence",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "C71")});
        assertEquals("70", c.getString("parent"));
        assertEquals(6, c.getInt("sequence"));
    }
}
