/*
 * Drives the ETL task list through BaseData.run and checks that starting a task opens the voucher
 * collection settings with that task filled in and its field disabled. The first start, with both
 * T7 and T8 picked, must be refused with the one-row message; only the second start, with T7
 * alone, opens the settings.
 */
package kd.epm.emr.formplugin.voucher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The voucher collection settings take the task they were opened for and keep it locked. */
public class EMRDCollectionConfigPluginTest {

    /**
     * The replace adds datamodelid 601 to the emr_bm1data entry of the generated script, so
     * business model BM1 shares data model 601 with the datamodetar of both tasks.
     */
    @Test
    public void theTaskStartedFromTheTaskListIsTakenAndLocked() {
        // the voucher collection settings as the ETL task list's start opens them for task T7
        // both tasks load data model DM1, the data model of business model BM1
        Host host = BaseData.run(BaseData.script("\"epdm_datamodel\": [{\"id\": 601, \"number\": \"DM1\", \"name\": \"Data model 1\"}],"
                + "\"epdm_etl_task\": [{\"id\": 7, \"number\": \"T7\", \"name\": \"Vouchers\", \"model\": 1, \"domain\": 21, \"status\": \"2\", \"datamodetar\": 601},"
                + "{\"id\": 8, \"number\": \"T8\", \"name\": \"Other\", \"model\": 1, \"domain\": 21, \"status\": \"2\", \"datamodetar\": 601}]",
                "emr_etltasklist", "\"model\": 1", "{\"node\": \"21\", \"on\": \"treeviewap\"}, {\"select\": [7, 8]}, {\"item\": \"startbtn\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [7]}, {\"item\": \"startbtn\", \"on\": \"toolbarap\"}").replace("\"dynformid\": \"emr_bm1data\"", "\"dynformid\": \"emr_bm1data\", \"datamodelid\": 601"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("请选择一条数据。"));
        assertTrue(out, out.contains("\"form\":\"epdm_vouchercollection\""));
        // 7 is the id of T7, the only task picked for the second start.
        assertTrue(out, out.contains("\"field\":\"collectiontask\",\"value\":7"));
        // The settings lock collectiontask by switching it off, which the log shows as a
        // keys/value change of false on that field.
        assertTrue(out, out.contains("\"keys\":[\"collectiontask\"],\"value\":false"));
    }
}
