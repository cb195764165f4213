package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J40: the mutex lock list releases the selected locks (none selected: a tip); the progress page shows an operation's counts. */
public class AdjustMutexLockAndProgressTest {
    static final String LOCKS = "\"emr_adjustmutexlock\": ["
            + "{\"id\": 9001, \"entitykey\": \"emr_adjust\", \"dataobjid\": \"7001\", \"groupid\": \"g1\", \"operationkey\": \"modify\", \"userid\": \"1\", \"lockedtime\": \"1765700000000\", \"client\": \"web\"},"
            + "{\"id\": 9002, \"entitykey\": \"emr_adjust\", \"dataobjid\": \"7002\", \"groupid\": \"g1\", \"operationkey\": \"modify\", \"userid\": \"2\", \"lockedtime\": \"1765700001000\", \"client\": \"web\"},"
            + "{\"id\": 9003, \"entitykey\": \"emr_adjustcatalog\", \"dataobjid\": \"8001\", \"groupid\": \"g2\", \"operationkey\": \"save\", \"userid\": \"1\", \"lockedtime\": \"1765700002000\", \"client\": \"mobile\"}],"
            // the grid's fields (the form's entry)
            + "\"emr_adjustmutilocklist\": [{\"id\": 1, \"entryentity\": [{\"id\": 2, \"operationkey\": \"x\", \"entitykey\": \"x\", \"groupid\": \"x\", \"dataobjid\": \"x\", \"user\": 0, \"locketime\": \"\", \"client\": \"x\"}]}]";

    @Test
    public void releasesTheSelectedLocks() {
        Host host = AdjustData.run(LOCKS, "emr_adjustmutilocklist", "",
                "{\"item\": \"btn_deletelock\", \"on\": \"toolbarap\"}, {\"select\": [0, 2], \"on\": \"entryentity\"}, {\"item\": \"btn_deletelock\", \"on\": \"toolbarap\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择要操作的数据。"));
        assertTrue(out, out.contains("锁释放成功。"));
        assertFalse(QueryServiceHelper.exists("emr_adjustmutexlock", new QFilter[]{new QFilter("id", "in", new Object[]{9001L, 9003L})}));
        assertEquals(1, host.getView().getModel().getEntryRowCount("entryentity"));
        assertEquals("7002", host.getView().getModel().getValue("dataobjid", 0));
    }

    @Test
    public void aRunKeepsItsProgressRecord() {
        // copying onto another entity without a target entity fails for every adjustment
        EmrAdjustCopyFromPluginTest.copy("{\"select\": [7001, 7002], \"on\": \"billlistap\"}, {\"item\": \"btn_skiporgcopy\", \"on\": \"toolbarap\", \"form\": \"emr_reportadjustcopyfrom\"}");
        kd.bos.dataentity.entity.DynamicObject[] runs = kd.bos.servicehelper.BusinessDataServiceHelper.load("emr_adjustprogressentity", "count,successcount,errorcount,status,log", new QFilter[0]);
        assertEquals(1, runs.length);
        assertEquals(2, runs[0].getInt("count"));
        assertEquals(0, runs[0].getInt("successcount"));
        assertEquals(2, runs[0].getInt("errorcount"));
        assertEquals("2", runs[0].getString("status"));
        assertTrue(runs[0].getString("log"), runs[0].getString("log").contains("请选择目标组织。"));
    }
}
