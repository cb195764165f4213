/*
 * Runs the enum list page of model 1 over three enums, one of which belongs to model 2, and tries
 * two deletes in a row: first an enum a business model field refers to, then an unreferenced one.
 * The output is checked for the listed rows and both messages, and the stored data is checked for
 * what each delete left behind.
 */
package kd.epm.emr.formplugin.enumman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The enum list shows the model's enums; an enum a field uses is kept, another is deleted with its values. */
public class EmrEnumManagerListPluginTest {

    @Test
    public void listShowsTheModelsEnumsAndDeletesAnUnusedOne() {
        String enums = "\"emr_enumitem\": [{\"id\": 61, \"number\": \"COLOR\", \"name\": \"Colour\", \"model\": 1},"
                + "{\"id\": 62, \"number\": \"SIZE\", \"name\": \"Size\", \"model\": 1}, {\"id\": 63, \"number\": \"OTHER\", \"name\": \"Other\", \"model\": 2}],"
                + "\"emr_enum_val\": [{\"id\": 71, \"number\": \"RED\", \"name\": \"red\", \"enumitemid\": 61}, {\"id\": 72, \"number\": \"S\", \"name\": \"small\", \"enumitemid\": 62}]";
        // field 54 of BM1 uses SIZE
        String script = BaseData.script(enums, "emr_enummanager", "\"KEY_MODEL_ID\": \"1\", \"appId\": \"emr\"",
                "{\"select\": [62], \"on\": \"billlistap\"}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [61], \"on\": \"billlistap\"}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"}")
                .replace("\"emr_relationmodelentity\": [", "\"emr_relationmodelentity\": [{\"id\": 54, \"number\": \"size\", \"name\": \"Size\", \"bizmodel\": 31, \"enumid\": 62, \"dseq\": 4},");
        // The replace puts field 54, which points at enum 62, at the head of the base data's
        // relation field array; if that array's text ever changes, replace matches nothing and the
        // refused delete is no longer exercised.
        Host host = BaseData.run(script);
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // OTHER belongs to model 2, so only the two enums of model 1 are listed.
        assertTrue(out, out.contains("\"rows\":[[\"COLOR\",\"Colour\"],[\"SIZE\",\"Size\"]]"));
        // Deleting SIZE must be refused with the message that a business model field uses the
        // enum.
        assertTrue(out, out.contains("枚举已被业务模型字段引用，不能删除。"));
        assertTrue(out, out.contains("删除成功。"));
        assertFalse(QueryServiceHelper.exists("emr_enumitem", new QFilter[]{new QFilter("id", "=", 61L)}));
        // Deleting COLOR removes its value RED as well, while the refused SIZE keeps its value S.
        assertFalse(QueryServiceHelper.exists("emr_enum_val", new QFilter[]{new QFilter("enumitemid", "=", 61L)}));
        assertTrue(QueryServiceHelper.exists("emr_enum_val", new QFilter[]{new QFilter("enumitemid", "=", 62L)}));
    }
}
