/*
 * Drives the business model manager with a parameter capping dimensions at 1. The first test edits
 * BM1 and adds two rows of createtype "3" to its field entry. The second creates a new model
 * LOANBM with two rows of createtype "2" and checks that the refused save stores nothing. It then
 * clears one row's createtype and checks that the save stores the model with the field typed at
 * row 0. Both tests watch the refusal message and the stored rows.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** A data model opened from the list shows its fields, saves them again, and refuses more dimensions than the limit. */
public class EmrBizDataModelFormPluginTest {

    @Test
    public void dimensionsOverTheLimitAreRefused() {
        // Setting 86 sets mult_model_dim_limit to "1", and catalog 81 gives the save a model set.
        Host host = BaseData.run(BaseData.script("\"epbs_paramsetting\": [{\"id\": 86, \"model\": 0, \"number\": \"mult_model_dim_limit\", \"value\": \"1\"}],"
                + "\"epdm_catalog\": [{\"id\": 81, \"number\": \"DM\", \"name\": \"Data models\", \"isleaf\": true}]",
                "emr_bizmodelmanager", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [31]}, {\"item\": \"btn_edit\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"dmcatalog\", \"value\": 81}, {\"op\": \"save\"}, {\"op\": \"newentry\"}, {\"set\": \"createtype\", \"value\": \"3\", \"row\": 3, \"entry\": \"dimlist\"},"
                        + "{\"op\": \"newentry\"}, {\"set\": \"createtype\", \"value\": \"3\", \"row\": 4, \"entry\": \"dimlist\"}, {\"op\": \"save\"}"));
        String out = BaseData.text(host.getLines());
        // The entry lists BM1's stored fields, with 53 among them.
        assertTrue(out, out.contains("\"entry\":\"dimlist\",\"rows\":[{") && out.contains("\"fieldid\":53"));
        assertTrue(out, out.contains("维度个数不允许超过1个。"));
        // The count stays at the three fields of MODEL, so neither new row was stored.
        assertEquals(3, QueryServiceHelper.query("emr_relationmodelentity", "id", new QFilter[]{new QFilter("bizmodel", "=", 31L)}).size());
    }

    @Test
    public void aRefusedNewModelStoresNothingAndARowKeepsTheFieldTypedInIt() {
        // Rows 0 and 1 both get createtype "2"; with the limit at 1 the save is refused.
        Host host = BaseData.run(BaseData.script("\"epbs_paramsetting\": [{\"id\": 86, \"model\": 0, \"number\": \"mult_model_dim_limit\", \"value\": \"1\"}],"
                + "\"epdm_catalog\": [{\"id\": 81, \"number\": \"DM\", \"name\": \"Data models\", \"isleaf\": true}]",
                "emr_bizmodelmanager", "", "{\"set\": \"model\", \"value\": 1}, {\"item\": \"add_relation\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"dmcatalog\", \"value\": 81}, {\"set\": \"number\", \"value\": \"LOANBM\"}, {\"op\": \"newentry\"},"
                        + "{\"set\": \"number\", \"value\": \"region\", \"row\": 0, \"entry\": \"dimlist\"}, {\"set\": \"createtype\", \"value\": \"2\", \"row\": 0, \"entry\": \"dimlist\"},"
                        + "{\"op\": \"newentry\"}, {\"set\": \"createtype\", \"value\": \"2\", \"row\": 1, \"entry\": \"dimlist\"}, {\"op\": \"save\"}"));
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("维度个数不允许超过1个。"));
        // The refused save leaves no LOANBM model behind.
        assertEquals(0, QueryServiceHelper.query("emr_bizmodel", "id", new QFilter[]{new QFilter("number", "=", "LOANBM")}).size());
        // Clearing row 1's createtype brings the rows under the limit, as the next save shows.
        host.step("{\"set\": \"createtype\", \"value\": \"\", \"row\": 1, \"entry\": \"dimlist\"}");
        host.step("{\"op\": \"save\"}");
        long id = QueryServiceHelper.queryOne("emr_bizmodel", "id", new QFilter[]{new QFilter("number", "=", "LOANBM")}).getLong("id");
        // The number "region" typed into row 0 is kept and stored as a field of the new model.
        assertEquals(1, QueryServiceHelper.query("emr_relationmodelentity", "id", new QFilter[]{new QFilter("bizmodel", "=", id), new QFilter("number", "=", "region")}).size());
    }
}
