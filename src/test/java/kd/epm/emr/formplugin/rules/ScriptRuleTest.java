/*
 * Opens the script rule editor on R01 and drives it with steps: field edits, toolbar saves and
 * code typed into the debugeditor control. It checks the editor's output lines and the stored rule
 * name. The second test puts two slashes inside a string literal in the script and expects a plain
 * save with no rule error.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** The script rule editor: load a rule, rename and save it; an empty number is refused. */
public class ScriptRuleTest {

    @Test
    public void savesTheRenamedRuleAndRefusesAnEmptyNumber() {
        // The first save stores the rename. The save after clearing rulenumber must be refused,
        // and the stored name must stay as the first save left it.
        Host h = RulesData.run("emr_rule_script_edit",
                "\"ruleid\": 3000000081, \"categoryId\": \"70\", \"categoryName\": \"My rules\", \"model\": 1, \"domain\": 21",
                "{\"set\": \"rulename\", \"value\": \"Rule 1 renamed\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"rulenumber\", \"value\": \"\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        // On load, the editor receives R01's script text "scope([]);" through setText.
        assertTrue(all, all.contains("\"setText\",\"args\":[\"scope([]);\"]"));
        assertTrue(all, all.contains("保存成功。"));
        assertEquals("Rule 1 renamed", BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity").getString("name"));
        assertTrue(all, all.contains("规则编码不能为空。"));
    }

    /** Two slashes inside a string literal are no comment: the script is valid and saved. */
    @Test
    public void savesAScriptWithTwoSlashesInAString() {
        // The backslash-quote and backslash-n are JSON escapes inside the step, so the editor gets
        // a quoted literal holding a double slash, a newline, then scope([]);.
        String script = "var u = \\\"http://example.com\\\";\\nscope([]);";
        Host h = RulesData.run("emr_rule_script_edit",
                "\"ruleid\": 3000000081, \"categoryId\": \"70\", \"categoryName\": \"My rules\", \"model\": 1, \"domain\": 21",
                "{\"code\": \"" + script + "\", \"on\": \"debugeditor\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("保存成功。"));
        // The rule-error message is absent, so the slashes were not read as the start of a
        // comment.
        assertTrue(all, !all.contains("业务规则存在错误"));
    }
}
