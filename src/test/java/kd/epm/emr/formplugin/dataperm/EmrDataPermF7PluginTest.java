/*
 * Opens the data permission page three ways and reads its output lines. With a business model on
 * the left, it hides the dimension panels and embeds the referenced-model page. With a dimension,
 * it hides that embed instead. From the menu, it builds the tree, saves a hidden field and a
 * dimension member, and reads both back. Steps that name a form are routed to that open page, so
 * the order of steps follows which page is showing.
 */
package kd.epm.emr.formplugin.dataperm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The data permission page embeds the referenced-model page for a business model node, and shows the dimension panels otherwise. */
public class EmrDataPermF7PluginTest {

    private static final String FORM = "emr_dataperm";

    @Test
    public void aBusinessModelNodeEmbedsTheReferencedModelPage() {
        // The parameters open the page straight on business model 31 with no steps, so only the
        // opening logic is checked.
        Host host = BaseData.run(BaseData.script("", FORM, "\"KEY_MODEL_ID\": 1, \"model\": 1, \"leftEntityNumber\": \"emr_bizmodel\", \"leftBizModelId\": 31", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Both dimension panels are turned off in a single output entry.
        assertTrue(out, out.contains("\"keys\":[\"secondcontentflex\",\"emptyflexpanelap\"],\"value\":false"));
        // The embedded page opens in refmodelsecondcontentflex and receives the business model id
        // as refModelId.
        assertTrue(out, out.contains("\"formId\":\"emr_dataperm_refmodel\""));
        assertTrue(out, out.contains("\"targetKey\":\"refmodelsecondcontentflex\""));
        assertTrue(out, out.contains("\"refModelId\":31"));
    }

    @Test
    public void aDimensionNodeShowsTheDimensionPanels() {
        // Without leftBizModelId and with the dimension entity, the embed container is hidden and
        // no referenced-model page is opened.
        Host host = BaseData.run(BaseData.script("", FORM, "\"KEY_MODEL_ID\": 1, \"model\": 1, \"leftEntityNumber\": \"epbs_dimension\"", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"keys\":[\"refmodelsecondcontentflex\"],\"value\":false"));
        assertFalse(out, out.contains("emr_dataperm_refmodel"));
    }

    /** From the menu: the business model and a dimension join the tree through their auth-set F7s; a hidden field and a member are saved and read back. */
    @Test
    public void permissionsGivenOnTheTreeNodesAreStoredAndReadBack() {
        // Adds business model 31 and dimension 11 through their F7 popups, then opens BM1 and
        // hides the field in row 1 of the embedded page, then saves. It then adds member 102 in a
        // new row under the Entity node and returns to BM1.
        Host host = BaseData.run(BaseData.script("", FORM, "", "{\"set\": \"model\", \"value\": 1},"
                + "{\"item\": \"btn_addbizmodel\", \"on\": \"toolbarap\"}, {\"select\": [31]}, {\"click\": \"btnok\"},"
                + "{\"form\": \"emr_dataperm\", \"item\": \"btn_adddim\", \"on\": \"toolbarap\"}, {\"select\": [11]}, {\"click\": \"btnok\"},"
                + "{\"form\": \"emr_dataperm\", \"node\": \"emr_bizmodel|BM1\", \"on\": \"treeviewap\"},"
                + "{\"form\": \"emr_dataperm_refmodel\", \"set\": \"field_visiableperm\", \"value\": \"0\", \"row\": 1},"
                + "{\"form\": \"emr_dataperm\", \"item\": \"btn_save\", \"on\": \"toolbarap\"},"
                + "{\"form\": \"emr_dataperm\", \"node\": \"emr_structofentity|Entity\", \"on\": \"treeviewap\"},"
                + "{\"form\": \"emr_dataperm\", \"op\": \"newentry\"}, {\"form\": \"emr_dataperm\", \"click\": \"number_dim0\"},"
                + "{\"node\": \"102\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"},"
                + "{\"form\": \"emr_dataperm\", \"node\": \"emr_bizmodel|BM1\", \"on\": \"treeviewap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Both added nodes must appear in the tree.
        assertTrue(out, out.contains("\"text\":\"Business model 1\"") && out.contains("\"id\":\"emr_structofentity|Entity\""));
        // The hidden field is stored as a JSON map from field id 52 to currency.
        // EmrDataPermRefModelPluginTest opens its page with this same value.
        assertTrue(out, out.contains("\"refmodel_field_value\":\"{\\\"52\\\":\\\"currency\\\"}\""));
        // the dimension node shown again reads its member back
        out = BaseData.text(host.step("{\"form\": \"emr_dataperm\", \"node\": \"emr_structofentity|Entity\", \"on\": \"treeviewap\"}"));
        // Member 102 reads back by its name, Entity 01, in row 0 of the number_dim0 column.
        assertTrue(out, out.contains("\"field\":\"number_dim0\",\"row\":0,\"value\":\"Entity 01\""));
    }
}
