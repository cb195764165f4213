/*
 * Runs one script through the business model manager. It opens BM1's data model form, then adds
 * LOANBM, first without and then with catalog 81. It disables BM1, adds field F_DUEDATE to it and
 * opens the union design of model 41. The assertions check the list rows, the messages and the
 * stored rows.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * The business model manager of the menu lists the model's business models, adds a relation model (refused
 * without its catalog), disables one, adds a field to it and opens its data model form and union model design.
 */
public class EmrBizModelManagerListPluginTest {

    @Test
    public void addDisableAndEditBusinessModels() {
        String extra = "\"epdm_catalog\": [{\"id\": 81, \"number\": \"DM\", \"name\": \"Data models\", \"isleaf\": true}],"
                + "\"epbs_integratedmode\": [{\"id\": 95, \"number\": \"UNI1\", \"name\": \"Union one\", \"model\": 1}]";
        // Inserts union model 41 after BM1; replace matches only the exact text of MODEL, so a
        // change there leaves the data without model 41.
        String data = BaseData.MODEL.replace("\"dynformid\": \"emr_bm1data\"}]", "\"dynformid\": \"emr_bm1data\"},"
                + "{\"id\": 41, \"number\": \"UNI1\", \"name\": \"Union one\", \"model\": 1, \"businessdomainid\": 21, \"unionmodelid\": 95, \"isunion\": true, \"enable\": \"1\"}]");
        // Built by hand rather than through script because the data is changed; the script has no
        // params.
        Host host = BaseData.run("{\"data\": {" + data + "," + extra + "}, \"form\": \"emr_bizmodelmanager\", \"steps\": ["
                + "{\"set\": \"model\", \"value\": 1}, {\"select\": [31]}, {\"item\": \"btn_edit\", \"on\": \"toolbarap\"},"
                + "{\"form\": \"emr_bizmodelmanager\", \"item\": \"add_relation\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"LOANBM\"},"
                + "{\"set\": \"name\", \"value\": \"Loans\"}, {\"set\": \"dmcatalog\", \"value\": null}, {\"op\": \"save\"},"
                + "{\"set\": \"dmcatalog\", \"value\": 81}, {\"op\": \"save\"},"
                + "{\"form\": \"emr_bizmodelmanager\", \"select\": [31]}, {\"form\": \"emr_bizmodelmanager\", \"item\": \"btn_disable\", \"on\": \"toolbarap\"},"
                + "{\"form\": \"emr_bizmodelmanager\", \"item\": \"btn_fieldmanage\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"F_DUEDATE\"},"
                + "{\"set\": \"name\", \"value\": \"Due date\"}, {\"op\": \"save\"},"
                + "{\"form\": \"emr_bizmodelmanager\", \"select\": [41]}, {\"form\": \"emr_bizmodelmanager\", \"item\": \"btn_union\", \"on\": \"toolbarap\"}]}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The union model shows an empty type.
        assertTrue(out, out.contains("\"rows\":[[\"BM1\",\"Business model 1\",\"2\",\"1\"],[\"UNI1\",\"Union one\",\"\",\"1\"]]"));
        assertTrue(out, out.contains("\"formId\":\"emr_bizdatamodel\",\"showType\":\"Modal\",\"status\":\"EDIT\""));
        // This message comes from the first save with dmcatalog null.
        assertTrue(out, out.contains("请按要求填写“所属模型集”。"));
        // The second save stores the catalog.
        assertEquals(81L, QueryServiceHelper.queryOne("emr_bizmodel", "id,dmcatalog", new QFilter[]{new QFilter("number", "=", "LOANBM")}).getLong("dmcatalog"));
        // The refused save left no extra LOANBM row.
        assertEquals(1, QueryServiceHelper.query("emr_bizmodel", "id", new QFilter[]{new QFilter("number", "=", "LOANBM")}).size());
        // add_relation makes a relation model (type "2"), so it shows in the lists of relation models
        assertEquals("2", QueryServiceHelper.queryOne("emr_bizmodel", "type", new QFilter[]{new QFilter("number", "=", "LOANBM")}).getString("type"));
        // BM1 was selected before btn_disable.
        assertEquals("0", QueryServiceHelper.queryOne("emr_bizmodel", "enable", new QFilter[]{new QFilter("id", "=", 31L)}).getString("enable"));
        // F_DUEDATE belongs to 31 because btn_fieldmanage followed the selection of BM1.
        assertEquals(31L, QueryServiceHelper.queryOne("emr_relationmodelentity", "bizmodel", new QFilter[]{new QFilter("number", "=", "F_DUEDATE")}).getLong("bizmodel"));
        // The union design of model 41 opens with its disable key set to true.
        assertTrue(out, out.contains("\"form\":\"emr_unionmodel\",\"keys\":[\"disable\"],\"value\":true"));
    }
}
