/*
 * Covers the export-mode dialog and the template import page. The tests seed two models, export
 * model 1 templates with TemplateExportService, and upload the exported file's text to the import
 * page of model 2 and catalog 40. They then count the emr_templateentity rows that result.
 * Importing the same file again must be refused and leave the count unchanged. Versions that share
 * a group in the file must keep one shared group after import.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.importexport.export.TemplateExportService;
import standin.Host;
import standin.Store;

/** Templates exported from one model are imported into a catalog of another; importing them again is refused. */
public class TemplateImportExportTest {
    /**
     * Model 2 has its own domain D1 (id 32) and catalog 40, the target of every import below. T1
     * and T2 belong to model 1 under domain 31.
     */
    static final String DATA = "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}, {\"id\": 2, \"number\": \"M2\", \"name\": \"Model 2\"}],"
            + "\"emr_businessdomain\": [{\"id\": 31, \"number\": \"D1\", \"name\": \"Domain\", \"model\": 1}, {\"id\": 32, \"number\": \"D1\", \"name\": \"Domain\", \"model\": 2}],"
            + "\"emr_templatecatalog\": [{\"id\": 40, \"number\": \"IMP\", \"name\": \"Imported\", \"model\": 2}],"
            + "\"emr_templateentity\": [{\"id\": 100, \"number\": \"T1\", \"name\": \"One\", \"model\": 1, \"businessdomain\": {\"$ref\": \"emr_businessdomain\", \"id\": 31}, \"data\": \"sheet1\"},"
            + "{\"id\": 101, \"number\": \"T2\", \"name\": \"Two\", \"model\": 1, \"businessdomain\": {\"$ref\": \"emr_businessdomain\", \"id\": 31}, \"data\": \"sheet2\"}]";

    @Test
    public void theExportModeChosenIsReturnedAndSplitWhenNoneIsChosen() {
        Store.get().reset();
        // Pressing OK with no mode chosen returns SPLIT.
        Host host = Host.run("{\"form\": \"emr_tplexport_mode\", \"steps\": [{\"click\": \"btnok\"}]}");
        assertEquals(host.getLines().toString(), "SPLIT", TemplateJobs.lines(host, "return").get(0).getString("data"));
        host = Host.run("{\"form\": \"emr_tplexport_mode\", \"steps\": [{\"set\": \"export_modes\", \"value\": \"MERGE\"}, {\"click\": \"btnok\"}]}");
        List<JSONObject> returned = TemplateJobs.lines(host, "return");
        assertEquals(host.getLines().toString(), 1, returned.size());
        assertEquals("MERGE", returned.get(0).getString("data"));
    }

    /**
     * Opens the import page with no steps, sets the ids the list would pass, uploads the text of
     * each url, then presses OK. With no urls, OK is pressed without any upload.
     */
    private static Host importPage(String... urls) {
        Host host = Host.run("{\"form\": \"emr_templateimport\"}");
        // what the template list passes when it opens the page (ids as Long)
        host.getView().getFormShowParameter().setCustomParam("modelId", 2L);
        host.getView().getFormShowParameter().setCustomParam("catalogId", 40L);
        for (String url : urls) {
            // the user uploads the exported file
            JSONObject upload = new JSONObject();
            upload.put("upload", "templates.json");
            // The url is read back from the temp file cache as UTF-8. The \A delimiter makes
            // next() return the whole stream, which is sent as the upload's text.
            upload.put("text", new java.util.Scanner(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), "UTF-8")
                    .useDelimiter("\\A").next());
            host.step(upload.toJSONString());
        }
        host.step("{\"click\": \"btnok\"}");
        return host;
    }

    @Test
    public void exportedTemplatesAreImportedOnceIntoTheChosenCatalog() {
        Store.get().reset();
        Host.run("{\"data\": {" + DATA + "}}");
        // The export returns a map keyed by file url, and only its first key is used below.
        Map<String, String> files = new TemplateExportService().export(Arrays.asList(100L, 101L), 1L, true, p -> { });
        String url = files.keySet().iterator().next();

        Host first = importPage(url);
        // The first import must finish without exceptions and leave both templates in model 2,
        // filed under catalog 40.
        assertTrue(first.getLines().toString(), TemplateJobs.lines(first, "exception").isEmpty());
        assertEquals(2, QueryServiceHelper.query("emr_templateentity", "id",
                new QFilter[] {new QFilter("model", "=", 2L), new QFilter("templatecatalog", "=", 40L)}).size());
        // After a successful import, the import page must close itself exactly once.
        assertEquals(1, TemplateJobs.lines(first, "close").stream().filter(l -> "emr_templateimport".equals(l.getString("form"))).count());

        Host again = importPage(url);
        // The second import finds T1 already present in model 2 and reports it. The count staying
        // at two shows that nothing was written.
        assertTrue(again.getLines().toString(), again.getLines().toString().contains("模板T1已存在"));
        assertEquals(2, QueryServiceHelper.query("emr_templateentity", "id", new QFilter[] {new QFilter("model", "=", 2L)}).size());
    }

    @Test
    public void importingWithoutAFileAsksForOne() {
        Store.get().reset();
        Host host = importPage();
        assertTrue(host.getLines().toString(), host.getLines().toString().contains("请先上传导入文件。"));
    }

    @Test
    public void versionsOfOneGroupInTheFileAreImportedIntoOneGroup() {
        Store.get().reset();
        // The replace calls add row 102 as version 2 of T1 and put rows 100 and 102 in group 7, so
        // the exported file carries two versions of one group.
        Host.run("{\"data\": {" + DATA.replace("\"data\": \"sheet2\"}]", "\"data\": \"sheet2\"},"
                + "{\"id\": 102, \"number\": \"T1\", \"name\": \"One\", \"model\": 1, \"businessdomain\": {\"$ref\": \"emr_businessdomain\", \"id\": 31},"
                + " \"versionnumber\": 2, \"group\": 7, \"data\": \"sheet1b\"}]").replace("\"id\": 100, ", "\"id\": 100, \"group\": 7, ") + "}}");
        Map<String, String> files = new TemplateExportService().export(Arrays.asList(100L, 102L), 1L, true, p -> { });
        importPage(files.keySet().iterator().next());
        List<kd.bos.dataentity.entity.DynamicObject> rows = QueryServiceHelper.query("emr_templateentity", "group,versionnumber",
                new QFilter[] {new QFilter("model", "=", 2L), new QFilter("number", "=", "T1")});
        assertEquals(2, rows.size());
        // Both imported T1 versions must share one group id in model 2, whatever value that id
        // takes.
        assertEquals(rows.get(0).getLong("group"), rows.get(1).getLong("group"));
    }
}
