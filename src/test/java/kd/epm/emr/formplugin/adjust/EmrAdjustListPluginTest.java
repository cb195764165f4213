/*
 * Runs the adjustment list on AdjustData fixtures and checks audit, delete and the business model
 * selector through the output text and the stored records. The audit run seeds ADJUSTS and picks
 * business model 31 itself. The delete test uses the prepared list run.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The adjustment list audits the selected adjustments (a saved one is audited, an audited one is refused) and opens the progress page; no selection shows a tip. */
public class EmrAdjustListPluginTest {

    @Test
    public void auditsTheSelectedAdjustments() {
        // The first btn_audit comes before any selection and yields the no-selection tip. The
        // second audits 7001 and 7002.
        Host host = AdjustData.run(AdjustData.ADJUSTS, "emr_adjust_list", "\"KEY_MODEL_ID\": 1",
                "{\"set\": \"bizmodel\", \"value\": 31}, {\"item\": \"btn_audit\", \"on\": \"toolbarap\"},"
                        + " {\"select\": [7001, 7002], \"on\": \"billlistap\"}, {\"item\": \"btn_audit\", \"on\": \"toolbarap\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择要操作的数据。"));
        assertTrue(out, out.contains("\"formId\":\"emr_adjustoperprogress\""));
        // 7001 is moved to status C by the audit.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(7001L, "emr_rptadjust").getString("status"));
        // Reads the first progress record: one success and one error across the two selected
        // adjustments.
        DynamicObject run = BusinessDataServiceHelper.load("emr_adjustprogressentity", "successcount,errorcount,log", new QFilter[0])[0];
        assertEquals(1, run.getInt("successcount"));
        assertEquals(1, run.getInt("errorcount"));
        // The log starts with an error marker followed by the failing adjustment's number, ADJ02.
        assertTrue(run.getString("log"), run.getString("log").startsWith("/**ERROR**/ADJ02"));
        // the business model's root catalog is made when the business model is chosen
        assertEquals(1, BusinessDataServiceHelper.load("emr_adjustcatalog_new", "id", new QFilter[]{new QFilter("number", "=", "root")}).length);
    }

    @Test
    public void deletingAnAdjustmentDeletesItsEntries() {
        // The Yes answer confirms the delete prompt that btn_delete raises.
        Host host = AdjustData.list("", "{\"select\": [7601], \"on\": \"billlistap\"}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"},"
                + " {\"answer\": \"Yes\"}");
        BaseData.assertNoException(host);
        // loadSingle gives null for the removed id, and no entry still refers to 7601.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(7601L, "emr_rptadjust"));
        assertEquals(0, BusinessDataServiceHelper.load("emr_rptadjustentry", "id", new QFilter[]{new QFilter("adjust", "=", 7601L)}).length);
    }

    @Test
    public void theBusinessModelIsChosenInItsSelector() {
        // The f7 step opens bizmodel's lookup; the check is only that the business model picker
        // form is shown.
        Host host = AdjustData.run(AdjustData.ADJUSTS, "emr_adjust_list", "\"KEY_MODEL_ID\": 1", "{\"f7\": \"bizmodel\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"formId\":\"epbs_bizmodelf7\""));
    }
}
