package kd.epm.emr.formplugin.voucher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J17: the voucher collection settings take the task they were opened for and keep it locked. */
public class EMRDCollectionConfigPluginTest {

    @Test
    public void theCollectionTaskIsTakenAndLocked() {
        Host host = BaseData.run("{\"data\": {\"epdm_etl_task\": [{\"id\": 7, \"number\": \"T7\"}, {\"id\": 8, \"number\": \"T8\"}]},"
                + " \"form\": \"epdm_vouchercollection\", \"params\": {\"id\": 7}, \"steps\": []}");
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"field\":\"collectiontask\",\"value\":7"));
        assertTrue(out, out.contains("\"keys\":[\"collectiontask\"],\"value\":false"));
    }
}
