package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import standin.Host;

/** J51: the share rule editor: load a rule with its logic card, save it; an empty number is refused. */
public class ShareRuleTest {

    @Test
    public void savesTheRuleWithItsLogicAndRefusesAnEmptyNumber() {
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"set\": \"rulename\", \"value\": \"Share rule 1 edited\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"rulenumber\", \"value\": \"\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("保存成功。"));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(3000000091L, "emr_rule_entity");
        assertEquals("Share rule 1 edited", rule.getString("name"));
        ShareRulePageVo vo = ShareRuleHelper.parseShareRulePageVo(rule.getDynamicObjectCollection("entryentity").get(0).getString("segment_expression"));
        assertNotNull(vo);
        assertEquals(Long.valueOf(61L), vo.getShareRuleFactorPageVO().getShareFactorId());
        assertTrue(all, all.contains("KDBizException: 规则编码不能为空。"));
    }

    @Test
    public void specialFactorValueMethodComesBackFromItsPage() {
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"click\": \"special_method\"}, {\"set\": \"negativeval\", \"value\": \"2\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_specialsharefactorval\""));
        assertEquals("2", h.getView().getModel().getValue("factorvalnegative"));
        assertTrue(all, all.contains("分摊因子值为负数：按零处理;分摊因子值都为0：不执行"));
    }
}
