/*
 * Drives the relation search page over the entity structure of model 1. A refresh before any
 * scenario is chosen must only ask for the scenario. The script then chooses scenario, year and
 * period, opens node 101, flags the second child row as merged and saves. The asserts read the
 * saved emr_mergestructinfo rows back. A later search step must record the found member's id in
 * the page cache.
 */
package kd.epm.emr.formplugin.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The relation search lists the children of the chosen entity, saves their merge flags and finds a member in the tree. */
public class EmrInvRelationSearchPluginTest {

    /**
     * Builds a {"$ref": entity, "id": id} object, so that a field points to a stored record
     * instead of holding a bare id.
     */
    private static String ref(String entity, long id) {
        return "{\"$ref\": \"" + entity + "\", \"id\": " + id + "}";
    }

    @Test
    public void listsTheChildrenSavesTheirFlagsAndAsksForTheScenarioFirst() {
        // members point to their parent member
        String data = BaseData.MODEL.replace("\"parent\": 101", "\"parent\": " + ref("emr_structofentity", 101));
        // The steps set model, domain, main entity and view, and then refresh before choosing a
        // scenario. This order is what produces the prompt asserted below.
        String steps = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"set\": \"mainentity\", \"value\": 11},"
                + " {\"set\": \"mainentityview\", \"value\": 41}, {\"item\": \"btn_refresh\", \"on\": \"toolbarap\"},"
                + " {\"set\": \"scenario\", \"value\": 502}, {\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
                + " {\"node\": \"101\", \"on\": \"treeviewap_entity\"}, {\"set\": \"ismerge\", \"value\": true, \"row\": 1, \"entry\": \"mergestruct\"},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\"}";
        // Builds the run document directly from the model data and an empty params object, instead
        // of going through BaseData.script.
        Host host = BaseData.run("{\"data\": {" + data + "}, \"form\": \"emr_invrelationsearch\", \"params\": {}, \"steps\": [" + steps + "]}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // refreshing before the scenario is chosen only asks for it
        assertTrue(out, out.contains("请选择“情景”。"));
        // Row 1 of the merge structure grid is E02, so it is E02 that the ismerge step flags.
        assertTrue(out, out.contains("\"field\":\"mergeentitynumber\",\"row\":1,\"value\":\"E02\""));
        assertTrue(out, out.contains("保存成功。"));
        // entitypnum holds the parent's number, "Entity", taken from the referenced parent record.
        DynamicObject e02 = QueryServiceHelper.queryOne("emr_mergestructinfo", "entitypnum,ismerge", new QFilter("entitynumber", "=", "E02").toArray());
        assertEquals("Entity", e02.getString("entitypnum"));
        assertTrue(e02.getBoolean("ismerge"));
        // Both children of node 101 are stored by the save, not only the row that was flagged.
        assertEquals(2, QueryServiceHelper.query("emr_mergestructinfo", "id", new QFilter("entitypnum", "=", "Entity").toArray()).size());
        // searching the tree focuses the member found
        host.step("{\"search\": \"E02\", \"on\": \"search_box\"}");
        // E02's id is 103, and it is stored in the page cache as a string.
        assertEquals("103", host.getView().getPageCache().get("entityActiveId"));
    }
}
