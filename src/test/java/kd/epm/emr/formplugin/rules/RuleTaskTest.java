/*
 * Drives the rule task list through scripted UI steps on a fresh store, then checks the messages
 * the run printed and the records it left behind. Each test passes RulesData.run the list form, no
 * params and a comma-separated series of JSON steps: set a field, click a toolbar item on a
 * control, select list rows, answer a prompt or raise a custom-control event. The steps act in
 * order, so each selection feeds the toolbar click after it. RulesData.text flattens the output
 * for contains checks, and service helpers read the stored state.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/** Rule tasks: run a task from the list (its rules run, the run is logged), disable one, stop a run, open the flow page. */
public class RuleTaskTest {

    @Test
    public void runsTheTaskAndDisablesAnother() {
        // Disable with nothing selected gives the pick-a-task prompt. Executing T01 runs its one
        // rule node (R01). Disabling T02 changes only T02. Reopening T01's execution log shows
        // which plug-ins the log list carries.
        Host h = RulesData.run("emr_rule_task_list", "", "{\"set\": \"model\", \"value\": 1},"
                + "{\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000101], \"on\": \"billlistap\"}, {\"item\": \"bar_execute\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000102], \"on\": \"billlistap\"}, {\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000101], \"on\": \"billlistap\"}, {\"item\": \"bar_executelog\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("请选择要操作的任务。"));
        // the execution log: a list opened with only its bill form id opens with that form's plug-ins
        assertTrue(all, all.contains("\"plugins\":[\"kd.epm.emr.formplugin.rules.EmrRuleTaskLogListPlugin\"]"));
        // The execution message shows the run of T01 finished inside this same host run.
        assertTrue(all, all.contains("执行完成，详情请查看日志。"));
        // TASKLOGS holds only runs of T02, so any log filtered on T01 must have been written by
        // the execution step.
        DynamicObject log = QueryServiceHelper.queryOne("emr_rule_task_log", "status", new QFilter[]{new QFilter("ruletask", "=", 3000000101L)});
        assertEquals("2", log.getString("status"));
        // T01's node lists ruleIds [3000000081], so running the task leaves an execution log for
        // R01.
        assertTrue(QueryServiceHelper.exists("epbs_ruleexeclog", new QFilter[]{new QFilter("rule", "=", 3000000081L)}));
        // T02 starts with status "1" in TASKS; the disable step leaves it at "0".
        assertEquals("0", BusinessDataServiceHelper.loadSingle(3000000102L, "emr_rule_task_entity").getString("status"));
    }

    /**
     * T02 has one run at status "1" and one at "2". The first stop has no selection, the second
     * mixes both runs, and only the third, holding the running run and confirmed with Yes, is
     * carried out.
     */
    @Test
    public void forceStopsOnlyRunningRuns() {
        // the execution log of the task list: a list opened with only its bill form id is the list form bos_list
        Host h = RulesData.run("emr_rule_task_list", "", "{\"set\": \"model\", \"value\": 1},"
                + "{\"select\": [3000000102], \"on\": \"billlistap\"}, {\"item\": \"bar_executelog\", \"on\": \"toolbarap\"},"
                + "{\"item\": \"btnforcestop\", \"on\": \"toolbarap\", \"form\": \"bos_list\"},"
                + "{\"select\": [3000000201, 3000000202], \"on\": \"billlistap\", \"form\": \"bos_list\"}, {\"item\": \"btnforcestop\", \"on\": \"toolbarap\", \"form\": \"bos_list\"},"
                + "{\"select\": [3000000201], \"on\": \"billlistap\", \"form\": \"bos_list\"}, {\"item\": \"btnforcestop\", \"on\": \"toolbarap\", \"form\": \"bos_list\"}, {\"answer\": \"Yes\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("请选择需要操作的任务。"));
        // Selecting 3000000201 and 3000000202 together is refused as a whole, because 3000000202
        // is not running.
        assertTrue(all, all.contains("只能终止“执行中”状态的任务，请重新选择。"));
        // the log list shows the runs of the domain's tasks (a run names its task in "ruletask")
        assertTrue(all, all.contains("\"rows\":[[3000000201,"));
        // The confirmed stop moves the running run from "1" to "4".
        assertEquals("4", BusinessDataServiceHelper.loadSingle(3000000201L, "emr_rule_task_log").getString("status"));
        // The finished run was never stopped and keeps its "2".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3000000202L, "emr_rule_task_log").getString("status"));
    }

    @Test
    public void newTaskFlowStartsWithTheDomainDimensionsAndRefusesAnInvalidFlow() {
        // The args value nests JSON three levels deep: the step string, then the args object, then
        // the result string holding isValid false and the message. That is why the backslashes
        // grow at each level.
        Host h = RulesData.run("emr_rule_task_list", "", "{\"set\": \"model\", \"value\": 1}, {\"item\": \"bar_new\", \"on\": \"toolbarap\"},"
                + "{\"event\": \"customcontrolap\", \"name\": \"DATA_SAVE\", \"args\": \"{\\\"result\\\": \\\"{\\\\\\\"isValid\\\\\\\": false, \\\\\\\"message\\\\\\\": \\\\\\\"flow has no end\\\\\\\"}\\\"}\"}");
        String all = RulesData.text(h);
        // bar_new opens the flow page emr_rule_executeflow.
        assertTrue(all, all.contains("\"open\",\"form\":\"emr_rule_executeflow\""));
        // Row 0 of taskdim is filled with dimension id 11 from the shared base data, before the
        // user edits anything.
        assertTrue(all, all.contains("\"field\":\"taskdim\",\"row\":0,\"value\":11"));
        // The invalid flow is refused with the message taken from the result, not a fixed text.
        assertTrue(all, all.contains("flow has no end"));
    }

    @Test
    public void nodeTypePageListsTheNodeTypesAndNeedsAPick() {
        // The node-type picker is opened from the flow page's container toolbar. Clicking OK
        // without a pick gives the select-data prompt and leaves the page open, so it can be
        // inspected below.
        Host h = RulesData.run("emr_rule_task_list", "", "{\"set\": \"model\", \"value\": 1}, {\"item\": \"bar_new\", \"on\": \"toolbarap\"},"
                + "{\"item\": \"addnodetype\", \"on\": \"containertool\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"open\",\"form\":\"emr_custom_f7page\""));
        assertTrue(all, all.contains("请选择数据。"));
        kd.bos.form.IFormView page = null;
        // Scans the session's views and keeps the last open view of emr_custom_f7page.
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if (!v.isClosed() && "emr_custom_f7page".equals(v.getEntityId())) {
                page = v;
            }
        }
        // one row per node type a container can hold: rule, rule category, data integration, sub task
        kd.bos.dataentity.entity.DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        assertEquals(4, rows.size());
        String[][] types = {{"rule", "业务规则"}, {"rulecategory", "规则分类"}, {"etltask", "数据集成"}, {"subtask", "子任务"}};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i][0], rows.get(i).getString("col_number"));
            assertEquals(types[i][1], rows.get(i).getString("col_name"));
            // The hidden type column carries the same key as the number column, row by row.
            assertEquals(types[i][0], page.getModel().getValue("col_type_hidden", i));
        }
    }

    @Test
    public void ruleLogListShowsTheLogsOfTheRuleTypeWithTheirNames() {
        // logs of R01 run by task T01, of R02 debugged, and of the share rule SR01 (another rule type)
        String logs = "\"emr_rule_log\":[{\"id\":3000000401,\"rule\":3000000081,\"triggerid\":3000000101,\"type\":\"2\",\"bizmodel\":31,\"opname\":\"\",\"rulename\":\"\"},"
                + "{\"id\":3000000402,\"rule\":3000000082,\"triggerid\":0,\"type\":\"1\",\"bizmodel\":0,\"opname\":\"\",\"rulename\":\"\"},"
                + "{\"id\":3000000403,\"rule\":3000000091,\"triggerid\":3000000102,\"type\":\"2\",\"bizmodel\":31,\"opname\":\"\",\"rulename\":\"\"}]";
        // Calls BaseData.script directly, because this case needs three extra emr_rule_log rows
        // added after ALL, plus list params naming model 1, domain 21 and rule type "6".
        Host h = kd.epm.emr.formplugin.base.BaseData.run(kd.epm.emr.formplugin.base.BaseData.script(RulesData.ALL + "," + logs,
                "emr_rule_log", "\"model\": 1, \"domain\": 21, \"ruleType\": \"6\"", "{\"select\": [3000000401], \"on\": \"billlistap\"}"));
        String all = RulesData.text(h);
        // only the logs of script rules (R01, R02) show; the task's log names its task, the debug log says so
        assertTrue(all, all.contains("\"rows\":[[3000000401,\"2\",\"Month end\",\"Rule 1\","));
        // Log 3000000402 has type "1" and triggerid 0, so the debug label shows in place of a task
        // name.
        assertTrue(all, all.contains("[3000000402,\"1\",\"调试\",\"Rule 2\","));
        // Log 3000000403 belongs to SR01, whose ruletype is "2", so the type "6" filter leaves it
        // out.
        assertTrue(all, !all.contains("3000000403"));
    }
}
