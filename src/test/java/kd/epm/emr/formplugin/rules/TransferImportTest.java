/*
 * Moves rules, share rules and rule tasks from model 1 into domain 22 through export files, and
 * checks the import pages and what they write. Files come either from the list's export download
 * or straight from the export services. upload feeds the text into the open import page as an
 * upload step, and each OK click returns the host's output lines for checks. The share rule case
 * imports twice, in two modes, into the domain that already holds SR01.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.transfer.exports.RuleTaskExportService;
import kd.epm.emr.business.rules.transfer.exports.ShareRuleExportService;
import standin.Host;

/** Rules, share rules and rule tasks exported to a file are imported into another domain; no file is refused. */
public class TransferImportTest {

    /** The user uploads the file (its text) into the open import page. */
    private static void upload(Host h, String text) {
        // fastjson escapes the file text, so quotes and newlines in the export survive inside the
        // step.
        com.alibaba.fastjson.JSONObject step = new com.alibaba.fastjson.JSONObject();
        step.put("upload", "export.dts");
        step.put("text", text);
        h.step(step.toJSONString());
    }

    @Test
    public void ruleExportedFromTheListIsImportedIntoAnotherDomain() {
        // Disabled rules are shown, category node 70 is chosen and R01 is selected before export.
        // The list answers with a download action, not with the file text.
        Host list = RulesData.run("emr_rule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"70\", \"on\": \"treeviewap\"}, {\"select\": [3000000081], \"on\": \"billlistap\"}, {\"item\": \"bar_export\", \"on\": \"toolbarap\"}");
        String all = RulesData.text(list);
        // The download parameter is captured up to the next quote and used below as the key into
        // the temporary file cache.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"action\":\"download\",\"param\":\"([^\"]+)\"").matcher(all);
        assertTrue(all, m.find());
        String url = m.group(1);

        // OK before any upload gives the upload-first prompt, and the page stays open for the
        // upload.
        Host h = RulesData.run("emr_rule_import", "\"modelId\": 1, \"domainId\": 22, \"categoryId\": \"70\"", "{\"click\": \"btnok\"}");
        assertTrue(RulesData.text(h), RulesData.text(h).contains("请先上传导入文件。"));
        // the file the list gave to download
        upload(h, new java.util.Scanner(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), "UTF-8").useDelimiter("\\A").next());
        String out = String.join("\n", h.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("导入成功，共导入 1 条规则。"));
        // The copy is found by R01's number in domain 22, so it is a new record beside the
        // original in domain 21.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("emr_rule_entity", "id,entryentity",
                new QFilter[]{new QFilter("number", "=", "R01"), new QFilter("domain", "=", 22L)});
        assertEquals("scope([]);", copy.getDynamicObjectCollection("entryentity").get(0).getString("segment_expression"));
    }

    @Test
    public void importsShareRulesFromTheListAndTasks() {
        // Category node 22 is chosen before bar_import, and the share rule import page opens.
        Host h = RulesData.run("emr_sharerule_list", "", "{\"set\": \"hidedisabled\", \"value\": false}, {\"set\": \"model\", \"value\": 1},"
                + "{\"node\": \"22\", \"on\": \"treeviewap\"}, {\"item\": \"bar_import\", \"on\": \"toolbarap\"}");
        assertTrue(RulesData.text(h), RulesData.text(h).contains("\"open\",\"form\":\"emr_import_sharerule\""));
        // Renaming inside the export text makes an update visible in the stored name.
        String file = new ShareRuleExportService().export(Collections.singleton(3000000091L)).replace("Share rule 1", "Share rule imported");
        upload(h, file);
        // the same number in the same domain: refused in add mode, written in add-and-update mode
        String out = String.join("\n", h.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("SR01：编码已存在，未导入。"));
        // A second import page is opened for the update-mode attempt with the same file.
        h.step("{\"item\": \"bar_import\", \"on\": \"toolbarap\"}");
        upload(h, file);
        h.step("{\"set\": \"radiogroupfield\", \"value\": \"3\"}");
        out = String.join("\n", h.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("更新 1 条分成分摊规则"));
        // The name changed on record 3000000091 itself, so the update wrote into the existing rule
        // and made no copy.
        assertEquals("Share rule imported", BusinessDataServiceHelper.loadSingle(3000000091L, "emr_rule_entity").getString("name"));

        Host t = RulesData.run("emr_rule_task_import", "\"modelId\": 1, \"domainId\": 22", "");
        // T01 is exported with model id 1 and imported into domain 22.
        upload(t, new RuleTaskExportService().export(Collections.singleton(3000000101L), 1L));
        out = String.join("\n", t.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("导入成功，共导入 1 条规则任务。"));
        DynamicObject task = BusinessDataServiceHelper.loadSingle("emr_rule_task_entity", "id,ruleentry", new QFilter[]{new QFilter("number", "=", "T01"), new QFilter("domain", "=", 22L)});
        // Three entries arrive: begin, rule node N1 and end.
        assertEquals(3, task.getDynamicObjectCollection("ruleentry").size());
    }
}
