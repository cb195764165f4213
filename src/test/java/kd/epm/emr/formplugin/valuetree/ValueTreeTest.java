/*
 * Drives the value tree designer and the value tree analysis forms through Host over a shared
 * seed. The plug-ins answer on custom controls, and sent reads the last PluginCallbackEvent a
 * control holds, so each check looks at the most recent reply. Client events are built by event,
 * with their args passed as a JSON string. A final test converts a node to its serial form and
 * back without a host.
 */
package kd.epm.emr.formplugin.valuetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.epm.emr.formplugin.valuetree.models.CardDomain;
import kd.epm.emr.formplugin.valuetree.models.NodeConverter;
import kd.epm.emr.formplugin.valuetree.models.NodeEntity;
import kd.epm.emr.formplugin.valuetree.models.NodeEntitySerialize;
import kd.epm.emr.formplugin.valuetree.models.UiData;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import standin.Host;
import standin.Store;

/** The value tree designer and the value tree analysis, run through the host stand-in. */
public class ValueTreeTest {

    /**
     * A saved tree with two nodes, where n2 is the child of n1. Each node's sourceId is the id of
     * one seeded quota.
     */
    static final String TREE = "{\"id\":\"3000000900\",\"name\":\"Profit tree\",\"number\":\"VT1\",\"nodes\":["
            + "{\"id\":\"n1\",\"name\":\"Revenue\",\"sourceId\":\"3000000801\",\"card\":{\"title\":\"Revenue\"}},"
            + "{\"id\":\"n2\",\"parentId\":\"n1\",\"name\":\"Cost\",\"sourceId\":\"3000000802\",\"card\":{\"title\":\"Cost\"}}]}";

    /**
     * The seed has one model, an entity dimension 61 of type 66 with members 69 (root) and 70
     * (Head office), and two quotas. Quota 801 (type "1") has a detail listing the fields org and
     * year, and quota 802 (type "3") has a detail listing the Entity dimension of model 1 and
     * business model 5. Value tree 900 holds TREE, and 999 has no detail. Each detail is passed
     * through toJSONString, so it is stored as a JSON string value.
     */
    static final String DATA = "\"data\": {"
            + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"epbs_dimension\": [{\"id\": 61, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 1, \"dseq\": 1, \"dimtype\": \"Entity\","
            + "  \"membermodel\": \"emr_structofentity\", \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 66}}],"
            + "\"epbs_dimtype\": [{\"id\": 66, \"number\": \"Entity\", \"type\": \"Entity\", \"membertreemodel\": \"emr_structofentity\"}],"
            + "\"emr_structofentity\": [{\"id\": 69, \"number\": \"Entity\", \"name\": \"All entities\", \"dimension\": 61, \"parent\": 0, \"model\": 1},"
            + "  {\"id\": 70, \"number\": \"HO\", \"name\": \"Head office\", \"dimension\": 61, \"parent\": 69, \"model\": 1}],"
            + "\"epdm_quota\": ["
            + "  {\"id\": 3000000801, \"number\": \"Q1\", \"name\": \"Revenue\", \"quotatype\": \"1\", \"detail\": "
            + JSON.toJSONString("{\"detailList\":[{\"fieldName\":\"org\",\"fieldContent\":\"Organisation\"},{\"fieldName\":\"year\",\"fieldContent\":\"Year\"}]}") + "},"
            + "  {\"id\": 3000000802, \"number\": \"Q2\", \"name\": \"Cost\", \"quotatype\": \"3\", \"detail\": "
            + JSON.toJSONString("{\"modelId\":1,\"bizModelId\":5,\"dims\":[{\"dimNumber\":\"Entity\",\"dimName\":\"Entity\"}]}") + "}],"
            + "\"epdm_valuetree\": [{\"id\": 3000000900, \"number\": \"VT1\", \"name\": \"Profit tree\", \"detail\": " + JSON.toJSONString(TREE) + "},"
            + "  {\"id\": 3000000999, \"number\": \"VT0\", \"name\": \"Not designed yet\"}]}";

    @Before
    public void reset() {
        Store.get().reset();
    }

    /**
     * Builds a step for a custom control event. The args value is itself a JSON string, "{}" when
     * data is null and otherwise an object holding data under "data".
     */
    private static String event(String control, String name, Object data) {
        return JSON.toJSONString(JSON.parseObject("{\"event\": \"" + control + "\", \"name\": \"" + name + "\"}").fluentPut("args",
                data == null ? "{}" : JSON.toJSONString(JSON.parseObject("{}").fluentPut("data", data))));
    }

    /**
     * Reads the last payload the plug-in put on the named custom control.
     */
    private static PluginCallbackEvent<?> sent(Host h, String key) {
        return (PluginCallbackEvent<?>) ((CustomControl) h.getView().getControl(key)).getData();
    }

    @Test
    public void designerSavesTheTreeAndLinksNewSolutions() {
        // opened from the app menu: an empty tree; the client sends the tree it edits
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_value_tree\"}");
        // Opened without a tree, the designer sends DATA_INIT with no nodes.
        assertEquals("DATA_INIT", sent(h, "customcontrolap").getDataType());
        assertEquals(0, ((UiData) sent(h, "customcontrolap").getData()).getNodes().size());

        UiData changed = JSON.parseObject(TREE, UiData.class);
        changed.getNodes().get(1).setName("Costs");
        // Saving sends the edited tree, and the detail of tree 900 is overwritten, so node n2 now
        // reads "Costs".
        List<String> lines = h.step(event("customcontrolap", "EVENT_SAVE", JSON.parseObject(JSON.toJSONString(changed))));
        assertTrue(lines.toString(), lines.toString().contains("保存成功。"));
        UiData saved = JSON.parseObject(Store.get().row("epdm_valuetree", 3000000900L).getString("detail"), UiData.class);
        assertEquals("Costs", saved.getNodes().get(1).getName());
        // A save event without data does not produce the message printed by the save above.
        lines = h.step(event("customcontrolap", "EVENT_SAVE", null));
        assertTrue(lines.toString(), !lines.toString().contains("保存成功。"));

        // Node n1 already links solution 950. The id 951 returned by the opened form is added
        // after it, and the node is sent back with both ids in that order.
        h.step(event("customcontrolap", "EVENT_CREATE_SOLUTION", JSON.parseObject("{\"id\":\"n1\",\"config\":{\"relatedSolutionIds\":[\"3000000950\"]}}")));
        h.step("{\"return\": {\"id\": 3000000951}}");
        NodeEntitySerialize node = (NodeEntitySerialize) sent(h, "customcontrolap").getData();
        assertEquals(Arrays.asList("3000000950", "3000000951"), node.getConfig().getRelatedSolutionIds());

        // picking the top indicator in its F7 sends it to the client
        h.step(event("customcontrolap", "EVENT_SELECT_TOP_INDICATOR", null));
        // The picked quota is sent back to the client under DATA_SELECT_TOP_INDICATOR.
        h.step("{\"pick\": [3000000801], \"form\": \"bos_listf7\"}");
        assertEquals("DATA_SELECT_TOP_INDICATOR", sent(h, "customcontrolap").getDataType());

        // picking sub-indicators sends each picked one
        h.step(event("customcontrolap", "EVENT_SELECT_SUB_INDICATOR", null));
        // Both picked quotas are sent back in one payload, found by their numbers Q1 and Q2.
        h.step("{\"pick\": [3000000801, 3000000802], \"form\": \"bos_listf7\"}");
        assertEquals("DATA_SELECT_SUB_INDICATOR", sent(h, "customcontrolap").getDataType());
        String subs = JSON.toJSONString(sent(h, "customcontrolap").getData());
        assertTrue(subs, subs.contains("\"number\":\"Q1\"") && subs.contains("\"number\":\"Q2\""));
    }

    @Test
    public void analysisShowsTheTreeItsFiltersAndMembers() {
        // a solution whose tree is not designed yet is refused
        Host h = Host.run("{" + DATA + ", \"form\": \"emrvaluetreeanalysis\", \"steps\": ["
                + "{\"set\": \"value_tree_solution\", \"value\": 3000000999}]}");
        assertEquals("DATA_NULL", sent(h, "customcontrolap1").getDataType());
        assertTrue(WorkbenchLines.all(h), WorkbenchLines.all(h).contains("获取价值树方案失败"));

        // Solution 900 has a tree, so a preview is sent.
        h.step("{\"set\": \"value_tree_solution\", \"value\": 3000000900}");
        assertEquals("DATA_PREVIEW", sent(h, "customcontrolap").getDataType());
        // Caches a chosen value for the org field, which the filter reply must keep.
        h.step(event("customcontrolap1", "EVENT_UPDATE_CACHE", "[{\"fieldNumber\":\"org\",\"fieldName\":\"Organisation\",\"value\":\"Head office\"}]"));
        h.step(event("customcontrolap1", "EVENT_COMMON_FILTER", JSON.parseObject(TREE)));
        String filters = JSON.toJSONString(sent(h, "customcontrolap1").getData());
        // The Entity filter from quota 802's dimensions comes before the org and year fields from
        // quota 801's detail.
        assertTrue(filters, filters.indexOf("\"fieldNumber\":\"Entity\"") < filters.indexOf("\"fieldNumber\":\"org\""));
        assertTrue(filters, filters.contains("\"value\":\"Head office\"") && filters.contains("\"fieldNumber\":\"year\""));

        // Opens the member F7 for the Entity filter with member 70 already chosen. The reply names
        // the callback DIM_Entity.
        List<String> lines = h.step(event("customcontrolap1", "EVENT_DIM_F7", JSON.parseObject(
                "{\"fieldNumber\":\"Entity\",\"modelId\":\"1\",\"bizModelId\":\"5\",\"value\":[{\"dimId\":\"61\",\"id\":\"70\",\"scope\":\"10\"}]}")));
        assertTrue(lines.toString(), lines.toString().contains("\"callBack\":\"DIM_Entity\""));
        // Member 70 is chosen in the left tree, added and confirmed, and is sent back as
        // DATA_DIM_F7 with its name and id.
        h.step("{\"node\": \"70\", \"on\": \"lefttree\"}");
        h.step("{\"click\": \"btn_add\"}");
        h.step("{\"click\": \"btn_sure\"}");
        String members = JSON.toJSONString(sent(h, "customcontrolap1"));
        assertTrue(members, members.contains("DATA_DIM_F7") && members.contains("\"name\":\"Head office\"") && members.contains("\"id\":\"70\"") && members.contains("DIM_Entity"));

        // Clicking the filter button rebuilds the preview with both nodes of the tree.
        h.step("{\"click\": \"reportfilterap\"}");
        UiData preview = (UiData) sent(h, "customcontrolap").getData();
        assertEquals(2, preview.getNodes().size());
        // The card data of the first node must parse as a number; otherwise NumberFormatException
        // fails the test.
        Double.parseDouble(preview.getNodes().get(0).getCard().getData());
    }

    @Test
    public void nodesConvertBothWays() {
        NodeEntity e = new NodeEntity();
        e.setId("n1");
        CardDomain card = new CardDomain();
        card.setTitle("Revenue");
        card.setData("12");
        e.setDataDomain(card);
        // The card domain becomes the serial form's card and leaves its table null. Converting
        // back restores a CardDomain with the same title.
        NodeEntitySerialize s = NodeConverter.toSerialize(e);
        assertEquals("12", s.getCard().getData());
        assertNull(s.getTable());
        assertEquals("Revenue", ((CardDomain) NodeConverter.toEntity(s).getDataDomain()).getTitle());
        // An empty input gives null rather than an exception.
        assertNull(EmrValueTreeDynamicCtrlHelper.deserializesFromJson(""));
    }

    /** The printed lines of a run. */
    static class WorkbenchLines {
        /**
         * Joins every printed line of the run with newlines so a single contains check can search
         * them all.
         */
        static String all(Host h) {
            return String.join("\n", h.getLines());
        }
    }
}
