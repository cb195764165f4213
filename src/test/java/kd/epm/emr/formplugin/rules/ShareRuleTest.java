/*
 * Drives the share rule editor and the pages it opens: special factor values, earlier-logic import
 * and target member value. It checks what comes back into the editor's model. Existing-rule tests
 * pass ruleid 3000000091 (SR01) with category 22. The test without a ruleid opens a new rule
 * instead. After saving, the stored segment_expression is parsed with ShareRuleHelper, to show
 * that the logic card still holds the factor.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The share rule editor: load a rule with its logic card, save it; an empty number is refused. */
public class ShareRuleTest {

    @Test
    public void savesTheRuleWithItsLogicAndRefusesAnEmptyNumber() {
        // The steps are rename and save, clear the number and save (refused), then set the number
        // again. The last step shows the page still accepts edits after a failed save.
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"set\": \"rulename\", \"value\": \"Share rule 1 edited\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"rulenumber\", \"value\": \"\"}, {\"item\": \"bar_save\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"rulenumber\", \"value\": \"SR01\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("保存成功。"));
        // after the refused save the page still takes the user's edits
        assertTrue(all, all.contains("\"field\":\"rulenumber\",\"value\":\"SR01\""));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(3000000091L, "emr_rule_entity");
        assertEquals("Share rule 1 edited", rule.getString("name"));
        // The logic card is stored as a JSON string in the first entry's segment_expression.
        // Parsing it back and finding factor 61 shows the save kept the card.
        ShareRulePageVo vo = ShareRuleHelper.parseShareRulePageVo(rule.getDynamicObjectCollection("entryentity").get(0).getString("segment_expression"));
        assertNotNull(vo);
        assertEquals(Long.valueOf(61L), vo.getShareRuleFactorPageVO().getShareFactorId());
        // The refusal appears as a KDBizException carrying the empty-number message, not as a
        // plain prompt.
        assertTrue(all, all.contains("KDBizException: 规则编码不能为空。"));
    }

    @Test
    public void aNewRuleOpensWithItsFirstLogicCard() {
        // With no ruleid the editor builds a new rule, and it must do so without an exception and
        // with exactly one logic row.
        Host h = RulesData.run("emr_share_rule_edit", "\"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21", "");
        BaseData.assertNoException(h);
        assertEquals(1, h.getView().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void specialFactorValueMethodComesBackFromItsPage() {
        // Opens emr_specialsharefactorval, sets negative values to "2" and confirms. The
        // negative-value choice comes back into factorvalnegative.
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"click\": \"special_method\"}, {\"set\": \"negativeval\", \"value\": \"2\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        assertTrue(all, all.contains("\"formId\":\"emr_specialsharefactorval\""));
        assertEquals("2", h.getView().getModel().getValue("factorvalnegative"));
        // The summary pairs "2" for negative values with the all-zero choice, which stays at
        // SR01's "1".
        assertTrue(all, all.contains("分摊因子值为负数：按零处理;分摊因子值都为0：不执行"));
    }

    @Test
    public void logicPageReturnsTheChosenEarlierLogicToImport() {
        // btncopy starts a new logic L2. The import page emr_sharerule_logic receives the earlier
        // logics as logicListStr, which lists only L1, and picking row 0 returns L1's number and
        // name.
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"click\": \"btncopy\"}, {\"set\": \"logicnumber\", \"value\": \"L2\"}, {\"set\": \"logicname\", \"value\": \"Logic 2\"},"
                        + "{\"click\": \"origin_logicimport\"}, {\"form\": \"emr_sharerule_logic\", \"select\": [0], \"on\": \"entryentity\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        BaseData.assertNoException(h);
        assertTrue(all, all.contains("\"logicListStr\":\"[{\\\"logicnumber\\\":\\\"L1\\\",\\\"logicname\\\":\\\"Logic 1\\\"}]\""));
        assertTrue(all, all.contains("{\"change\":\"return\",\"form\":\"emr_sharerule_logic\",\"data\":{\"logicnumber\":\"L1\",\"logicname\":\"Logic 1\"}}"));
        // The returned number goes to the hidden value field, and the name to the visible field.
        assertEquals("L1", h.getView().getModel().getValue("origin_logicimport_value"));
        assertEquals("Logic 1", h.getView().getModel().getValue("origin_logicimport"));
    }

    @Test
    public void targetValuePageReturnsTheFactorFieldSettingToTheStorageRow() {
        // Selects storage row 0, opens emr_share_targetvalue on it and confirms without changes.
        // The page closes with the row's setting.
        Host h = RulesData.run("emr_share_rule_edit",
                "\"ruleid\": 3000000091, \"categoryId\": \"22\", \"categoryName\": \"Share\", \"model\": 1, \"domain\": 21",
                "{\"select\": [0], \"on\": \"target_storageentity\"}, {\"click\": \"target_membervalue\"}, {\"click\": \"btnok\"}");
        String all = RulesData.text(h);
        BaseData.assertNoException(h);
        assertTrue(all, all.contains("\"formId\":\"emr_share_targetvalue\""));
        assertTrue(all, all.contains("{\"change\":\"close\",\"form\":\"emr_share_targetvalue\""));
        // The hidden value is a JSON string. Its source "3", F1.entity, model 31 and setting 51
        // match SR01's stored memberValueValue, so the page returned the existing setting
        // unchanged.
        JSONObject vo = JSON.parseObject((String) h.getView().getModel().getValue("target_membervalue_value", 0));
        assertEquals("3", vo.getString("source"));
        assertEquals("F1.entity", vo.getString("importSettingValue"));
        assertEquals(31L, vo.getLongValue("importSettingBizModelId"));
        assertEquals(51L, vo.getLongValue("importSettingId"));
    }
}
