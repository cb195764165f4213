/*
 * Edits PC-calc rules on emr_pccalc_rule_edit. Existing rule 3000000095 is loaded and saved once
 * with an empty name, which is refused, and once with a name. Its stored logic is then parsed to
 * check the model and the currency path. A new rule takes its model and one logic row's rate
 * scheme from F7 picks.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import standin.Host;

/** The PC-calc (translation) rule: the stored logic fills the page, saving keeps it; an empty name is refused; a new rule's model and rate scheme come from their F7s. */
public class PcCalcRuleTest {

    @Test
    public void savesTheLoadedTranslationRule() {
        // Blanking the name makes the first toolbar save fail. The second save, with a name,
        // stores the loaded logic.
        Host h = RulesData.run("emr_pccalc_rule_edit", "\"ruleid\": 3000000095, \"model\": 1, \"domain\": 21, \"categoryId\": \"12\", \"categoryName\": \"PC\"",
                "{\"set\": \"rulename\", \"value\": \"\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"rulename\", \"value\": \"Translation CNY to USD\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("规则名称不能为空。"));
        assertTrue(all, all.contains("保存成功。"));
        String expression = BusinessDataServiceHelper.loadSingle(3000000095L, "emr_rule_entity").getDynamicObjectCollection("entryentity").get(0).getString("segment_expression");
        PcCalcLogicPageVo vo = PcCalcRuleHelper.parsePcCalcLogicPageVo(expression);
        assertEquals(Long.valueOf(31L), vo.getPcCalcModelId());
        // Both currency maps are keyed by 52. The target value has the id@flag form that
        // PcCalcRuleHelper.getTargetValue splits, here with id 403.
        assertTrue(vo.getPcConvertPathVo().getTargetCurrency().get(52L).startsWith("403@"));
        // The origin side holds a plain id, 402, under the same key.
        assertEquals(Long.valueOf(402L), vo.getPcConvertPathVo().getOriginCurrency().get(52L));
        assertEquals("Translation CNY to USD", BusinessDataServiceHelper.loadSingle(3000000095L, "emr_rule_entity").getString("name"));
    }

    @Test
    public void aNewRuleTakesItsModelAndALogicRowsRateSchemeFromTheirF7s() {
        // No ruleid is given, so a new rule is edited. Model 31 comes from the pccalcmodel F7;
        // newentry adds a logic row, and rate scheme 75 is picked on row 0.
        Host h = RulesData.run("emr_pccalc_rule_edit", "\"model\": 1, \"domain\": 21, \"categoryId\": \"12\", \"categoryName\": \"PC\", \"rulesource\": \"1\"",
                "{\"f7\": \"pccalcmodel\"}, {\"pick\": [31]}, {\"op\": \"newentry\"}, {\"f7\": \"ratescheme\", \"row\": 0}, {\"pick\": [75]}");
        // Picking model 31 fills pcconverdim with Currency. This is read from the page model, not
        // from stored data.
        assertEquals("Currency", h.getView().getModel().getValue("pcconverdim"));
        // The rate scheme of row 0 is held as a DynamicObject whose id is 75.
        assertEquals(75L, ((DynamicObject) h.getView().getModel().getValue("ratescheme", 0)).getLong("id"));
    }
}
