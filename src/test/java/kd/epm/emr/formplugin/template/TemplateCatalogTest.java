/*
 * Drives the catalog edit form through one scripted Host run and checks the result against the
 * records left in the Store. The first save reuses the existing number C1 and must be refused with
 * a message rather than an exception. The second save, with C2, must succeed. The single return
 * line carries the saved catalog's id, and the new catalog's sequence must come after its
 * sibling's.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** A new template catalog takes the next sequence under its parent; a number already used in the model is refused. */
public class TemplateCatalogTest {

    @Test
    public void aNewCatalogIsSavedAfterItsSiblingsAndADuplicateNumberIsRefused() {
        // Resets the store so that only the rows seeded below exist when the form opens.
        Store.get().reset();
        // Seeds root 10 and child C1 at sequence 1. Opening in ADDNEW status under parent 10 means
        // the new catalog should take sequence 2, right after C1.
        Host host = Host.run("{\"data\": {\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
                + "\"emr_templatecatalog\": [{\"id\": 10, \"number\": \"root\", \"name\": \"All\", \"model\": 1, \"sequence\": 0},"
                + "{\"id\": 11, \"number\": \"C1\", \"name\": \"Balance\", \"model\": 1, \"parent\": {\"$ref\": \"emr_templatecatalog\", \"id\": 10}, \"sequence\": 1}]},"
                + "\"form\": \"emr_templatecatalog\", \"params\": {\"KEY_MODEL_ID\": 1, \"parent\": 10, \"status\": \"ADDNEW\", \"pkId\": null},"
                + "\"steps\": [{\"set\": \"number\", \"value\": \"C1\"}, {\"set\": \"name\", \"value\": \"Profit\"}, {\"op\": \"save\"},"
                + "{\"set\": \"number\", \"value\": \"C2\"}, {\"op\": \"save\"}]}");
        // The refused first save must show up as a message and not as an exception line, so an
        // empty exception list is required here.
        assertTrue(host.getLines().toString(), TemplateJobs.lines(host, "exception").isEmpty());
        assertTrue(host.getLines().toString().contains("编码已存在。"));
        List<JSONObject> returned = TemplateJobs.lines(host, "return");
        // Only the successful second save returns a result, so the refused save must not add a
        // return line.
        assertEquals(1, returned.size());
        DynamicObject saved = QueryServiceHelper.queryOne("emr_templatecatalog", "id,number,sequence", new QFilter[] {new QFilter("number", "=", "C2")});
        assertEquals(2, saved.getInt("sequence"));
        // The returned data is a JSON array holding just the saved id, so it must equal that id
        // wrapped in brackets.
        assertEquals("[" + saved.getLong("id") + "]", returned.get(0).getString("data"));
    }
}
