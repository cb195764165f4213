/*
 * Drives the rule edit form through a Host with scripted steps, then checks what reached storage.
 * The first test sends the editor's save event twice: once before a number and name are set, and
 * once after. One run therefore shows both the refusal and the save. The second test swaps the
 * model's manager to user 2 and checks that no rule W02 is stored.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The web (configured) rule editor: the logics the editor sends are saved with the rule; a rule without number is refused. */
public class WebRuleTest {
    /**
     * Save event as the custom control sends it. Its args hold an items string that is itself
     * JSON, listing logics LA and LB of BM1 with sequences 0 and 1, scoped to entity members E01
     * and E02, with no expressions. The JSON is nested three levels deep, so an edit must keep
     * each level's backslashes.
     */
    private static final String SAVE = "{\"event\":\"customcontrolap\",\"name\":\"EVENT_SAVE\",\"args\":\"{\\\"items\\\":\\\"[{\\\\\\\"logicName\\\\\\\":\\\\\\\"Logic A\\\\\\\",\\\\\\\"logicCode\\\\\\\":\\\\\\\"LA\\\\\\\",\\\\\\\"sequence\\\\\\\":\\\\\\\"0\\\\\\\",\\\\\\\"isEnable\\\\\\\":true,\\\\\\\"logicBelong\\\\\\\":{\\\\\\\"value\\\\\\\":\\\\\\\"31\\\\\\\",\\\\\\\"label\\\\\\\":\\\\\\\"BM1\\\\\\\",\\\\\\\"number\\\\\\\":\\\\\\\"BM1\\\\\\\"},\\\\\\\"scope\\\\\\\":[{\\\\\\\"number\\\\\\\":\\\\\\\"Entity\\\\\\\",\\\\\\\"members\\\\\\\":[{\\\\\\\"number\\\\\\\":\\\\\\\"E01\\\\\\\"}]}],\\\\\\\"expressions\\\\\\\":[]},{\\\\\\\"logicName\\\\\\\":\\\\\\\"Logic B\\\\\\\",\\\\\\\"logicCode\\\\\\\":\\\\\\\"LB\\\\\\\",\\\\\\\"sequence\\\\\\\":\\\\\\\"1\\\\\\\",\\\\\\\"isEnable\\\\\\\":true,\\\\\\\"logicBelong\\\\\\\":{\\\\\\\"value\\\\\\\":\\\\\\\"31\\\\\\\",\\\\\\\"label\\\\\\\":\\\\\\\"BM1\\\\\\\",\\\\\\\"number\\\\\\\":\\\\\\\"BM1\\\\\\\"},\\\\\\\"scope\\\\\\\":[{\\\\\\\"number\\\\\\\":\\\\\\\"Entity\\\\\\\",\\\\\\\"members\\\\\\\":[{\\\\\\\"number\\\\\\\":\\\\\\\"E02\\\\\\\"}]}],\\\\\\\"expressions\\\\\\\":[]}]\\\"}\"}";

    @Test
    public void savesTheRuleWithItsTwoLogics() {
        // The first SAVE runs before any number is set and must be refused; the second runs after
        // number W01 and the name are set. The params give the model, domain and category the rule
        // is filed under.
        Host h = RulesData.run("emr_rule_edit", "\"model\": 1, \"domain\": 21, \"categoryId\": \"70\", \"categoryName\": \"My rules\"",
                SAVE + ", {\"set\": \"rulenumber\", \"value\": \"W01\"}, {\"set\": \"rulename\", \"value\": \"Web rule 1\"}, " + SAVE);
        String all = RulesData.text(h);
        assertTrue(all, all.contains("规则编码不能为空。"));
        assertTrue(all, all.contains("保存成功。"));
        // Reloads by number from storage, so the assertions cover what was persisted rather than
        // the form's model.
        RuleBean rule = RuleSaveHelper.fromDynamicObject(BusinessDataServiceHelper.loadSingle("emr_rule_entity", "id,entryentity", new QFilter[]{new QFilter("number", "=", "W01")}));
        assertEquals(2, rule.getLogics().size());
        // Index 1 is LB with scope member E02, so both the logic order and the nested scope
        // survive the round trip.
        assertEquals("E02", rule.getLogics().get(1).getScope().get(0).getMembers().get(0).getNumber());
        assertEquals("My rules", rule.getCategoryName());
    }

    @Test
    public void aUserWithoutRightsInTheModelCannotSaveARule() {
        // user 2 manages the model; the current user 1 holds no right in it
        String data = BaseData.MODEL.replace("\"user\": 1}", "\"user\": 2}") + "," + RulesData.ALL;
        // SAVE is sent only after the number and name are set, so the missing row points at the
        // rights check, not the empty-number refusal.
        BaseData.run("{\"data\": {" + data + "}, \"form\": \"emr_rule_edit\", \"params\": {\"model\": 1, \"domain\": 21, \"categoryId\": \"70\", \"categoryName\": \"My rules\"},"
                + " \"steps\": [{\"set\": \"rulenumber\", \"value\": \"W02\"}, {\"set\": \"rulename\", \"value\": \"Web rule 2\"}, " + SAVE + "]}");
        assertFalse(QueryServiceHelper.exists("emr_rule_entity", new QFilter[]{new QFilter("number", "=", "W02")}));
    }
}
