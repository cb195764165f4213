/*
 * Drives the dimension manager through one long script and one member-adding script, then checks
 * output lines and stored rows. The order of steps matters: btn_ctset is pressed before any model
 * is chosen, the model is then switched from 2 to 1, and the export, import and add steps act on
 * the model chosen last. Steps carrying a form key send control back to the manager page after a
 * popup opened.
 */
package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * The dimension manager of the menu lists the chosen model's dimensions, opens the change type settings of the
 * model, exports and imports the members of a dimension and adds a dimension whose type is picked in the basedata F7.
 */
public class EmrDimensionManagerListPluginTest {

    @Test
    public void listExportImportAndAddADimension() {
        // a second model M2 with its own dimension SubEntity
        String data = BaseData.MODEL
                .replace("\"srcappnum\": \"emr\"}]", "\"srcappnum\": \"emr\"}, {\"id\": 2, \"number\": \"M2\", \"name\": \"Model 2\"}]")
                .replace("\"nonemembernumber\": \"NoEntity\"},", "\"nonemembernumber\": \"NoEntity\"},"
                        + "{\"id\": 17, \"number\": \"SubEntity\", \"name\": \"Sub entity\", \"model\": 2, \"dimtype\": \"Entity\", \"dseq\": 1},");
        // The first btn_ctset click runs with no model set. The second runs for model 1 and opens
        // emr_invchangetypelist with KEY_MODEL_ID 1.
        Host host = BaseData.run("{\"data\": {" + data + "}, \"form\": \"emr_dimension\", \"steps\": ["
                + "{\"item\": \"btn_ctset\", \"on\": \"toolbarap\"}, {\"set\": \"model\", \"value\": 2}, {\"set\": \"model\", \"value\": 1},"
                + "{\"item\": \"btn_ctset\", \"on\": \"toolbarap\"}, {\"form\": \"emr_dimension\", \"select\": [14]},"
                + "{\"item\": \"btn_exportmember\", \"on\": \"toolbarap\"}, {\"item\": \"btn_importmember\", \"on\": \"toolbarap\"},"
                + "{\"form\": \"emr_dimension\", \"item\": \"btn_adddim\", \"on\": \"toolbarap\"}, {\"f7\": \"dtypeid\"}, {\"pick\": [64]},"
                + "{\"set\": \"number\", \"value\": \"Product\"}, {\"set\": \"name\", \"value\": \"Product\"}, {\"op\": \"save\"}]}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"keys\":[\"icon\"],\"value\":true"));
        // While model 2 is selected, the list shows only SubEntity, with its type and dseq.
        assertTrue(out, out.contains("\"rows\":[[\"SubEntity\",\"Sub entity\",\"Entity\",1]]"));
        assertTrue(out, out.contains("请先选择“体系”。"));
        assertTrue(out, out.contains("\"formId\":\"emr_invchangetypelist\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"params\":{\"KEY_MODEL_ID\":1}"));
        // Model 1 must hold five change types once the script has run.
        assertEquals(5, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size());
        // Exporting the selected dimension 14 downloads a workbook named after it, Currency.xlsx.
        assertTrue(out, out.contains("\"action\":\"download\"") && out.contains("name=Currency.xlsx"));
        // Import opens emr_import with the member import plugin attached.
        assertTrue(out, out.contains("\"form\":\"emr_import\"") && out.contains("\"plugins\":[\"kd.epm.emr.formplugin.member.EmrDimMemImportBasePlugin\"]"));
        assertTrue(out, out.contains("\"form\":\"emr_basedataobjectf7\""));
        // The added dimension is found by its number. It must belong to model 1, the model set
        // last, and carry type 64 picked in the basedata F7.
        DynamicObject added = QueryServiceHelper.queryOne("epbs_dimension", "id,model,dtypeid", new QFilter[]{new QFilter("number", "=", "Product")});
        assertEquals(1L, added.getLong("model"));
        assertEquals(64L, added.getLong("dtypeid"));
    }

    /** A member added from the member list of a dimension opens in the list's model, dimension and view and is saved in them. */
    @Test
    public void aMemberAddedFromTheMemberListBelongsToItsDimension() {
        // Seeds change type 95 for model 1, opens the members of dimension 11, and adds E09 with a
        // business effective date in row 0 of bizchangerds.
        Host host = BaseData.run(BaseData.script("\"emr_invchangetype\": [{\"id\": 95, \"number\": \"IN001\", \"name\": \"Initial add\", \"model\": 1, \"change\": \"1\"}]",
                "emr_dimension", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [11]}, {\"item\": \"btn_members\", \"on\": \"toolbarap\"},"
                        + "{\"form\": \"bos_list\", \"op\": \"new\"}, {\"set\": \"number\", \"value\": \"E09\"}, {\"set\": \"name\", \"value\": \"Entity 09\"},"
                        + "{\"set\": \"bizeffdate\", \"value\": \"2024-01-01\", \"row\": 0, \"entry\": \"bizchangerds\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        DynamicObject added = QueryServiceHelper.queryOne("emr_structofentity", "model,dimension,view", new QFilter[]{new QFilter("number", "=", "E09")});
        // Model, dimension and view are joined into one string, so one assert checks all three:
        // model 1, dimension 11 and view 41, none of which a step sets on the new member.
        assertEquals("1 11 41", added.getLong("model") + " " + added.getLong("dimension") + " " + added.getLong("view"));
    }
}
