/*
 * Drives two forms through Host and checks what they print. The template tree F7 is opened under
 * its program form id over the catalog and template entities of model 1, and should list the
 * seeded catalogs without an exception. The rule task list is run through a new flow node to the
 * rule F8, where ticking and confirming a rule should add a row to the node's rule entry.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;
import standin.Store;

/** The template tree F7, opened under the form id the program uses, shows the catalogs of the model. */
public class TemplateTreeF7Test {

    @Test
    public void theCatalogTreeShowsTheModelsCatalogs() {
        Store.get().reset();
        // The params name the catalog entity and the template entry entity, pick model 1 and focus
        // tree node 11. The seed rows come from TemplateMoveTest.DATA.
        Host host = Host.run("{\"data\": {" + TemplateMoveTest.DATA + "}, \"form\": \"emr_template_f7\","
                + "\"params\": {\"entityName\": \"emr_templatecatalog\", \"entryName\": \"emr_templateentity\", \"model\": 1, \"focusTreeId\": \"11\"}}");
        String text = host.getLines().toString();
        // The whole printed output is searched, so both catalog names must appear as tree node
        // texts and no exception may be printed.
        assertTrue(text, text.contains("\"text\":\"Balance\"") && text.contains("\"text\":\"Profit\"") && !text.contains("exception"));
    }

    @Test
    public void aRuleTickedInTheRuleTreeF8JoinsTheFlowNodesRules() {
        // The steps set the model, create a task, select rule node 9002, open the F8 with addrule,
        // tick rule 3000000081 in its left tree and confirm with btn_sure.
        Host host = kd.epm.emr.formplugin.rules.RulesData.run("emr_rule_task_list", "", "{\"set\": \"model\", \"value\": 1}, {\"item\": \"bar_new\", \"on\": \"toolbarap\"},"
                + "{\"event\": \"customcontrolap\", \"name\": \"DATA_NODE_SELECT\", \"args\": \"{\\\"node\\\": {\\\"id\\\": 9002, \\\"type\\\": \\\"rule\\\", \\\"label\\\": \\\"N\\\", \\\"content\\\": \\\"{}\\\"}}\"},"
                + "{\"item\": \"addrule\", \"on\": \"ruletoolbarap\"}, {\"check\": \"3000000081\", \"on\": \"lefttree\", \"form\": \"emr_rule_f8\"},"
                + "{\"click\": \"btn_sure\", \"form\": \"emr_rule_f8\"}");
        String text = kd.epm.emr.formplugin.rules.RulesData.text(host);
        // The rule entry must hold one row carrying the ticked rule's number R01 and id.
        assertTrue(text, text.contains("\"entry\":\"ruleentry\",\"rows\":[{") && text.contains("\"rulenumber\":\"R01\",\"ruleid\":3000000081}]"));
    }
}
