/*
 * Fills a dimension derivation rule on emr_derivation_rule and saves it first as type 2 with no
 * target assignment, which must be refused. It then switches to type 1, answers Yes, sets the
 * result dimension and saves again. The first logic row's segment_expression is parsed back with
 * DerivationRuleHelper to check the stored type and data model.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import standin.Host;

/** The dimension derivation rule: an associate rule without targets is refused, a condition rule is saved. */
public class DerivationRuleTest {

    @Test
    public void refusesAnEmptyAssociationAndSavesTheConditionRule() {
        // Number, name and data model 31 stay set across both saves. The Yes answer follows the
        // change to type 1, and Entity is set as the result dimension before the second save.
        Host h = RulesData.run("emr_derivation_rule", "\"model\": 1, \"domain\": 21, \"categoryId\": \"13\", \"categoryName\": \"Derivation\"",
                "{\"set\": \"rulenumber\", \"value\": \"DR01\"}, {\"set\": \"rulename\", \"value\": \"Derivation 1\"}, {\"set\": \"datamodel\", \"value\": 31},"
                        + "{\"set\": \"derivationtype\", \"value\": \"2\"}, {\"op\": \"bar_save\"},"
                        + "{\"set\": \"derivationtype\", \"value\": \"1\"}, {\"answer\": \"Yes\"},"
                        + "{\"set\": \"resultsaveset\", \"value\": \"Entity\"}, {\"op\": \"bar_save\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("目标维度赋值不能为空。"));
        assertTrue(all, all.contains("保存成功。"));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("emr_rule_entity", "id,entryentity", new QFilter[]{new QFilter("number", "=", "DR01")});
        // The first entry row holds the serialized page model. Type 1 and data model 31 show that
        // the second save was stored, not the refused one.
        DerivationRulePageVO vo = DerivationRuleHelper.initFromRuleDynamicObject(rule.getDynamicObjectCollection("entryentity").get(0).getString("segment_expression"));
        assertEquals("1", vo.getDerivationType());
        assertEquals(31L, vo.getDataModel());
    }
}
