/*
 * Opens the rule debug page with a logic serialized in rulelogic and a ruleId, then clicks btnok.
 * It checks the script generated from the logic, the success message and the write to
 * epbs_ruleexeclog. The mock data picker must return its measure.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

/** Rule debug (the logic as a script, run alone) and the mock data measure picker. */
public class RuleDebugTest {
    /**
     * Logic 1 of business model 31, scoped to Entity members E01 and E02. This scope becomes the
     * script line asserted below, which ends with an empty third list.
     */
    private static final String LOGIC = "\"rulelogic\": \"{\\\"logicName\\\":\\\"Logic 1\\\",\\\"sequence\\\":\\\"0\\\",\\\"logicBelong\\\":{\\\"value\\\":\\\"31\\\"},"
            + "\\\"scope\\\":[{\\\"number\\\":\\\"Entity\\\",\\\"members\\\":[{\\\"number\\\":\\\"E01\\\"},{\\\"number\\\":\\\"E02\\\"}]}]}\", \"modelId\": \"1\"";

    @Test
    public void debugsTheLogicScript() {
        Host h = RulesData.run("emr_rule_debug", LOGIC + ", \"ruleId\": \"3000000081\"", "{\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("scope(['Entity', ['E01','E02'], []]);"));
        assertTrue(all, all.contains("调试成功。"));
        assertTrue(all, all.contains("\"entity\":\"epbs_ruleexeclog\""));
    }

    @Test
    public void debugOfAMissingRuleIsRefused() {
        // The same logic with rule id 3000000099 must get the missing-rule message instead of
        // running.
        Host h = RulesData.run("emr_rule_debug", LOGIC + ", \"ruleId\": \"3000000099\"", "{\"click\": \"btnok\"}");
        assertTrue(RulesData.text(h), RulesData.text(h).contains("规则不存在或已被删除。"));
    }

    @Test
    public void measurePickerReturnsTheMeasure() {
        Host h = RulesData.run("emr_mockdatameasuremember", "\"data\": \"amount\"", "{\"click\": \"btnok\"}");
        // The picker returns its data parameter, amount, unchanged in a return record of its own
        // form.
        assertTrue(RulesData.text(h), RulesData.text(h).contains("\"change\":\"return\",\"form\":\"emr_mockdatameasuremember\",\"data\":\"amount\""));
    }
}
