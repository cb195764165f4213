/*
 * Drives the rule list emr_rule_list and the independent config, derivation and PC-calc lists,
 * then checks both the output lines and the rule rows read back with the service helpers. Most
 * scripts untick hidedisabled, set model 1 and focus category 70. Category 70 holds R01
 * (3000000081) and R02 (3000000082), the rules these tests act on. Pages opened from the list,
 * such as sort, move, category and global function, are driven by later steps; some of those steps
 * name their form explicitly. runIndependentList builds its own category and rule data for the
 * independent lists and plays the same opening steps on node 80.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** The rule list: pick model and category, refuse an action without a selection, disable rules, new rule. */
public class RuleListTest {

    @Test
    public void disablesTheSelectedRulesAndOpensTheNewRuleChoice() {
        // hidedisabled is unticked first so every rule of 70 is listed. Delete with nothing
        // selected must give the select-first message before both rules are selected and disabled.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"},"
                + "{\"item\": \"bar_delete\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000081, 3000000082], \"on\": \"billlistap\"},"
                + "{\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"item\": \"bar_new\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        // R01 is the first row of the category's list.
        assertTrue(all, all.contains("\"rows\":[[\"R01\""));
        assertTrue(all, all.contains("请先选择要删除的规则。"));
        assertTrue(all, all.contains("已成功失效所选的业务规则。"));
        // Disabling writes status "0" to the stored rule.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getString("status"));
        // bar_new must open the emr_rule_create_pop choice page.
        assertTrue(all, all.contains("\"formId\":\"emr_rule_create_pop\""));
        // No step may have produced an exception record.
        assertTrue(all, !all.contains("\"change\":\"exception\""));
    }

    /** The page's layout (layouts.properties) ticks "hide disabled" and makes model a basedata field: on business data alone
     *  the list of category 70 shows the enabled R01 only. */
    @Test
    public void listHidesDisabledRulesByItsLayoutDefault() {
        // Only model and category are set, so hidedisabled keeps the value the layout gives it.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"model\", \"value\": 1}, {\"node\": \"70\", \"on\": \"treeviewap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"rows\":[[\"R01\""));
        assertTrue(all, !all.contains("\"R02\""));
        assertTrue(all, !all.contains("\"change\":\"exception\""));
        // refresh rebuilds the tree and lists the focused category again
        String refreshed = String.join("\n", h.step("{\"item\": \"bar_refresh\", \"on\": \"toolbarap\"}"));
        assertTrue(refreshed, refreshed.contains("\"rows\":[[\"R01\""));
    }

    @Test
    public void aCopiedRuleGetsLogicRowsOfItsOwn() {
        // Copying R01 must store a new rule numbered R01copy.
        RulesData.run("emr_rule_list", "", "{\"set\": \"model\", \"value\": 1}, {\"node\": \"70\", \"on\": \"treeviewap\"},"
                + "{\"select\": [3000000081], \"on\": \"billlistap\"}, {\"item\": \"bar_copy\", \"on\": \"toolbarap\"}");
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("emr_rule_entity", "id,entryentity.segment_number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "R01copy")});
        DynamicObject logic = copy.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("L1", logic.getString("segment_number"));
        // The copy's logic row keeps number L1 but gets an id other than 811, the id of R01's
        // logic row.
        assertTrue(logic.getPkValue().toString(), logic.getLong("id") != 811L);
        // The source rule still owns logic row 811 after the copy.
        assertEquals(811L, BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getDynamicObjectCollection("entryentity").get(0).getLong("id"));
    }

    /** The sort page opened from the list: R02 moved above R01 and saved stores the new order. */
    @Test
    public void sortPageStoresTheMovedOrder() {
        // bar_order opens emr_rule_sort, where category 70 is focused again and moveUp 1 is
        // applied on dimlist before btnok saves the order.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"item\": \"bar_order\", \"on\": \"toolbarap\"}, {\"node\": \"70\", \"on\": \"treeviewap\", \"form\": \"emr_rule_sort\"},"
                + "{\"moveUp\": 1, \"on\": \"dimlist\", \"form\": \"emr_rule_sort\"}, {\"click\": \"btnok\", \"form\": \"emr_rule_sort\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_rule_sort\""));
        // After the move, R01 has sequence 2 and R02 has sequence 1.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getInt("sequence"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(3000000082L, "emr_rule_entity").getInt("sequence"));
    }

    @Test
    public void movesTheSelectedRuleToAnotherCategory() {
        // targetcategory 11 is set and btn_ok clicked on the emr_moverule page opened by bar_move.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"select\": [3000000081], \"on\": \"billlistap\"},"
                + "{\"item\": \"bar_move\", \"on\": \"toolbarap\"}, {\"set\": \"targetcategory\", \"value\": 11}, {\"click\": \"btn_ok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_moverule\""));
        // The moved rule's rulecategory_id now reads 11 instead of 70.
        assertEquals(11L, BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getLong("rulecategory_id"));
        // the list of category 70 now only shows R02
        assertTrue(all, all.contains("\"rows\":[[\"R02\""));
    }

    /** OK on the move page without a target category keeps the rule in its category. */
    @Test
    public void moveWithoutATargetCategoryKeepsTheRule() {
        // The same move flow without targetcategory; the rule must stay in 70.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"select\": [3000000081], \"on\": \"billlistap\"},"
                + "{\"item\": \"bar_move\", \"on\": \"toolbarap\"}, {\"click\": \"btn_ok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_moverule\""));
        assertEquals(70L, BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getLong("rulecategory_id"));
    }

    @Test
    public void addsACategoryUnderTheSelectedOneAndRefusesADuplicateNumber() {
        // btn_addnew opens the category page under focus 70. C70 is refused as a duplicate, then
        // C71 is saved with the name set before the first attempt.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"click\": \"btn_addnew\"},"
                + "{\"set\": \"number\", \"value\": \"C70\"}, {\"set\": \"name\", \"value\": \"Month end\"}, {\"op\": \"save\"},"
                + "{\"set\": \"number\", \"value\": \"C71\"}, {\"op\": \"save\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("”C70“编码重复。"));
        DynamicObject c = kd.bos.servicehelper.QueryServiceHelper.queryOne("emr_rule_category", "parent,sequence,longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "C71")});
        // The new category's parent is 70, the category focused on the list.
        assertEquals("70", c.getString("parent"));
        // The new category is stored with sequence 6.
        assertEquals(6, c.getInt("sequence"));
        // as a tree base entity's row it gets its long number, which the rule tree reads
        assertEquals("systemCustomRule!systemRoot!systemCalc!C70!C71", c.getString("longnumber"));
    }

    /** The saved global function is found by the list (its query names the field "ruleType"), so it reopens for edit. */
    @Test
    public void aSavedGlobalFunctionReopensForEdit() {
        // The global function modal saves the code, is closed by a null return, and is then opened
        // again from the list. The second open must be in EDIT status.
        Host h = RulesData.run("emr_rule_list", "", "{\"set\": \"model\", \"value\": 1}, {\"node\": \"70\", \"on\": \"treeviewap\"},"
                + "{\"item\": \"bar_globalfunction\", \"on\": \"toolbarap\"}, {\"code\": \"function f() {}\", \"on\": \"codeeditap\"},"
                + "{\"click\": \"btn_save\"}, {\"return\": null}, {\"item\": \"bar_globalfunction\", \"on\": \"toolbarap\", \"form\": \"emr_rule_list\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_rule_globalfunction\",\"showType\":\"Modal\",\"status\":\"EDIT\""));
    }

    /** Opens an independent rule list (its form id on the app menu) on its preset root, category 80 below it
     *  and rules 3000000061 (enabled) and 3000000062 (disabled) of the given type in 80, then plays the steps. */
    private static Host runIndependentList(String form, long rootId, String prefix, String ruleType, String steps) {
        // rootId is used both as the root's id and as C80's parent, and prefix both as the root's
        // number and as the start of every longnumber. X01 has status "1" and X02 status "0"; both
        // get the given ruletype and sourcetype "1".
        String data = "\"emr_rule_category\":[{\"id\":" + rootId + ",\"number\":\"" + prefix + "\",\"name\":\"Preset\",\"model\":0,\"domain\":0,\"parent\":0,\"longnumber\":\"" + prefix + "\",\"sequence\":1},"
                + "{\"id\":80,\"number\":\"C80\",\"name\":\"My rules\",\"model\":1,\"domain\":21,\"parent\":" + rootId + ",\"longnumber\":\"" + prefix + "!C80\",\"sequence\":2}],"
                + "\"emr_rule_entity\":[{\"id\":3000000061,\"number\":\"X01\",\"name\":\"Rule X1\",\"model\":1,\"domain\":21,\"rulecategory\":80,\"ruletype\":\"" + ruleType + "\",\"status\":\"1\",\"sourcetype\":\"1\",\"sequence\":1},"
                + "{\"id\":3000000062,\"number\":\"X02\",\"name\":\"Rule X2\",\"model\":1,\"domain\":21,\"rulecategory\":80,\"ruletype\":\"" + ruleType + "\",\"status\":\"0\",\"sourcetype\":\"1\",\"sequence\":2}]";
        // Fixed opening steps untick hidedisabled, set model 1 and focus node 80. They end with a
        // comma, so the caller's steps are appended directly.
        return kd.epm.emr.formplugin.base.BaseData.run(kd.epm.emr.formplugin.base.BaseData.script(data, form, "",
                "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1}, {\"node\": \"80\", \"on\": \"treeviewap\"}," + steps));
    }

    @Test
    public void configRuleListRefusesDisableWithoutSelectionThenDisablesAndDeletes() {
        // Config list with root 23 and rule type "5". Disable without a selection is refused, X01
        // is disabled, then X02 is deleted after Yes.
        Host h = runIndependentList("emr_configrule_list", 23, "systemConfigRule", "5",
                "{\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000061], \"on\": \"billlistap\"}, {\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000062], \"on\": \"billlistap\"}, {\"item\": \"bar_delete\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"rows\":[[\"X01\""));
        assertTrue(all, all.contains("请先选择要失效的规则。"));
        assertTrue(all, all.contains("已成功失效所选的业务规则。"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(3000000061L, "emr_rule_entity").getString("status"));
        // The delete removes X02's row entirely, not just its status.
        assertTrue(all, !kd.bos.servicehelper.QueryServiceHelper.exists("emr_rule_entity",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 3000000062L)}));
        assertTrue(all, !all.contains("\"change\":\"exception\""));
    }

    @Test
    public void derivationAndPcCalcListsEnableTheSelectedRule() {
        String steps = "{\"item\": \"bar_enable\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000062], \"on\": \"billlistap\"}, {\"item\": \"bar_enable\", \"on\": \"toolbarap\"}";
        // Each entry holds form id, root id, prefix and rule type, in the order runIndependentList
        // takes them.
        String[][] lists = {{"emr_derivationrule_list", "13", "systemDerivation", "4"}, {"emr_pccalcrule_list", "21", "systemPcCalc", "3"}};
        for (String[] l : lists) {
            // Enable without a selection must be refused. Enabling X02, stored with status "0",
            // must then write status "1".
            Host h = runIndependentList(l[0], Long.parseLong(l[1]), l[2], l[3], steps);
            String all = RulesData.text(h);
            assertTrue(all, all.contains("请先选择要生效的规则。"));
            assertTrue(all, all.contains("已成功生效所选的业务规则。"));
            assertEquals("1", BusinessDataServiceHelper.loadSingle(3000000062L, "emr_rule_entity").getString("status"));
            assertTrue(all, !all.contains("\"change\":\"exception\""));
        }
    }
}
