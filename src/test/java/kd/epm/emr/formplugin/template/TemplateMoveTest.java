/*
 * Runs the move page, emr_templatemove, on model 1 data. The selection arrives as selectedIds, a
 * Base64-serialized list of ids. After a target catalog node is clicked, confirming must move
 * every version that shares a group with a selected template and return the moved ids as
 * successIds. Without a selection, the page reports it, returns nothing and leaves the templates
 * where they were.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** Moving templates to another catalog moves every version of their groups and returns the ids moved. */
public class TemplateMoveTest {
    /** Model 1 managed by the user, catalogs 11 and 12 under the root, templates 100 and 101 (and 102, a later version of 100) in 11. */
    static final String DATA = "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"epbs_modelmanager\": [{\"id\": 2, \"model\": 1, \"user\": 1}],"
            + "\"emr_templatecatalog\": [{\"id\": 10, \"number\": \"root\", \"name\": \"All\", \"model\": 1, \"sequence\": 0},"
            + "{\"id\": 11, \"number\": \"C1\", \"name\": \"Balance\", \"model\": 1, \"parent\": {\"$ref\": \"emr_templatecatalog\", \"id\": 10}, \"sequence\": 1},"
            + "{\"id\": 12, \"number\": \"C2\", \"name\": \"Profit\", \"model\": 1, \"parent\": {\"$ref\": \"emr_templatecatalog\", \"id\": 10}, \"sequence\": 2}],"
            + "\"emr_templateentity\": [{\"id\": 100, \"number\": \"T1\", \"name\": \"One\", \"model\": 1, \"group\": 1000, \"versionnumber\": 1, \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 11}},"
            + "{\"id\": 101, \"number\": \"T2\", \"name\": \"Two\", \"model\": 1, \"group\": 1001, \"versionnumber\": 1, \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 11}},"
            + "{\"id\": 102, \"number\": \"T1\", \"name\": \"One v2\", \"model\": 1, \"group\": 1000, \"versionnumber\": 2, \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 11}}]";

    @Test
    public void selectedTemplatesMoveWithAllTheirVersions() {
        Store.get().reset();
        // The selection is an ArrayList of Long, serialized to Base64. Only 100 and 101 are
        // listed; 102 is not.
        String ids = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(100L, 101L)));
        // Clicking node 12 chooses catalog C2 as the target, then confirm is pressed.
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_templatemove\", \"params\": {\"KEY_MODEL_ID\": 1, \"selectedIds\": \"" + ids + "\"},"
                + "\"steps\": [{\"node\": \"12\", \"on\": \"templatecatalog\"}, {\"click\": \"btn_confirm\"}]}");
        assertTrue(host.getLines().toString(), TemplateJobs.lines(host, "exception").isEmpty());
        List<JSONObject> returned = TemplateJobs.lines(host, "return");
        assertEquals(host.getLines().toString(), 1, returned.size());
        // Three ids come back: the selected 100 and 101, plus 102, which shares group 1000 with
        // 100.
        assertEquals(3, ((List<?>) ((Map<?, ?>) returned.get(0).get("data")).get("successIds")).size());
        // Every version, including the unselected 102, must now point to catalog 12.
        for (long id : new long[] {100L, 101L, 102L}) {
            assertEquals(12L, BusinessDataServiceHelper.loadSingle(id, "emr_templateentity").getDynamicObject("templatecatalog").getLong("id"));
        }
    }

    @Test
    public void withNoTemplateChosenNothingMoves() {
        Store.get().reset();
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_templatemove\", \"params\": {\"KEY_MODEL_ID\": 1},"
                + "\"steps\": [{\"node\": \"12\", \"on\": \"templatecatalog\"}, {\"click\": \"btn_confirm\"}]}");
        // Without selectedIds, confirm shows the choose-templates-to-move message.
        assertTrue(host.getLines().toString(), host.getLines().toString().contains("请选择要移动的模板。"));
        assertTrue(TemplateJobs.lines(host, "return").isEmpty());
        // Template 100 is still in catalog 11, which shows that nothing was written.
        assertEquals(11L, BusinessDataServiceHelper.loadSingle(100L, "emr_templateentity").getDynamicObject("templatecatalog").getLong("id"));
    }
}
