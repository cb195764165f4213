/*
 * Runs the adjustment list with AdjustData's period fixtures and follows it into the lock list,
 * the operation progress page and the data log page. Steps are replayed in order, and a form key
 * sends a step to the page that step opened. Results are checked both in the output text and in
 * the stored records afterwards.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * From the adjustment list: the lock list releases the selected locks (none selected: a tip); an audit of a saved
 * and an audited adjustment shows its run on the progress page, the refusal on its failed-log page and the audited
 * entries on the data log page.
 */
public class AdjustMutexLockAndProgressTest {
    /**
     * The three locks appear in the lock list in this order, so rows 0 and 2 are 9001 and 9003.
     * Only 9003 is on a catalog record.
     */
    static final String LOCKS = "\"emr_adjustmutexlock\": ["
            + "{\"id\": 9001, \"entitykey\": \"emr_adjust\", \"dataobjid\": \"7601\", \"groupid\": \"g1\", \"operationkey\": \"modify\", \"userid\": \"1\", \"lockedtime\": \"1765700000000\", \"client\": \"web\"},"
            + "{\"id\": 9002, \"entitykey\": \"emr_adjust\", \"dataobjid\": \"7602\", \"groupid\": \"g1\", \"operationkey\": \"modify\", \"userid\": \"2\", \"lockedtime\": \"1765700001000\", \"client\": \"web\"},"
            + "{\"id\": 9003, \"entitykey\": \"emr_adjustcatalog\", \"dataobjid\": \"8001\", \"groupid\": \"g2\", \"operationkey\": \"save\", \"userid\": \"1\", \"lockedtime\": \"1765700002000\", \"client\": \"mobile\"}]";

    @Test
    public void releasesTheSelectedLocks() {
        // The first delete runs with nothing selected and must only show the tip. After rows 0 and
        // 2 are selected, the second delete releases them.
        Host host = AdjustData.list(LOCKS, "{\"item\": \"btn_showlockList\", \"on\": \"toolbarap\"},"
                + " {\"item\": \"btn_deletelock\", \"on\": \"toolbarap\", \"form\": \"emr_adjustmutilocklist\"},"
                + " {\"select\": [0, 2], \"on\": \"entryentity\", \"form\": \"emr_adjustmutilocklist\"},"
                + " {\"item\": \"btn_deletelock\", \"on\": \"toolbarap\", \"form\": \"emr_adjustmutilocklist\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择要操作的数据。"));
        assertTrue(out, out.contains("锁释放成功。"));
        assertFalse(QueryServiceHelper.exists("emr_adjustmutexlock", new QFilter[]{new QFilter("id", "in", new Object[]{9001L, 9003L})}));
        // The unselected lock 9002 must survive the release.
        assertTrue(QueryServiceHelper.exists("emr_adjustmutexlock", new QFilter[]{new QFilter("id", "=", 9002L)}));
    }

    @Test
    public void anOpenedAdjustmentIsLockedUntilTheLockListReleasesIt() {
        // EL01 held by user 2: opening it is refused; released on the lock list, the next opening takes the lock
        Host host = AdjustData.list("\"emr_adjustmutexlock\": [{\"id\": 9002, \"entitykey\": \"emr_adjust\", \"dataobjid\": \"7601\", \"groupid\": \"emr_adjust\","
                + " \"operationkey\": \"modify\", \"userid\": \"2\", \"lockedtime\": \"1765700001000\", \"client\": \"web\"}]",
                "{\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\"}, {\"item\": \"btn_showlockList\", \"on\": \"toolbarap\", \"form\": \"emr_adjust_list\"},"
                + " {\"select\": [0], \"on\": \"entryentity\", \"form\": \"emr_adjustmutilocklist\"},"
                + " {\"item\": \"btn_deletelock\", \"on\": \"toolbarap\", \"form\": \"emr_adjustmutilocklist\"},"
                + " {\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\", \"form\": \"emr_adjust_list\"},"
                + " {\"item\": \"btn_query\", \"on\": \"toolbarap\", \"form\": \"emr_adjustmutilocklist\"}");
        // Opening EL01 while user 2 holds it is refused. After the lock list releases it, the
        // second opening takes the lock as user 1, and the final query refreshes the list.
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("数据已被用户 2 锁定。"));
        assertTrue(QueryServiceHelper.exists("emr_adjustmutexlock", new QFilter[]{new QFilter("dataobjid", "=", "7601").and("userid", "=", "1")}));
        // lastIndexOf after the release message proves that the refreshed list, not the one shown
        // before the release, holds the new 7601 row.
        assertTrue(out, out.lastIndexOf("\"entry\":\"entryentity\",\"rows\":[{\"dataobjid\":\"7601\"") > out.indexOf("锁释放成功。"));
    }

    @Test
    public void anAuditShowsItsProgressItsFailuresAndItsDataLog() {
        // On billlistap the selection is given as record ids 7601 and 7602, while on the lock
        // list's entryentity it is given as row indexes.
        Host host = AdjustData.list("", "{\"select\": [7601, 7602], \"on\": \"billlistap\"}, {\"item\": \"btn_audit\", \"on\": \"toolbarap\"},"
                + " {\"hyperlink\": \"failedlog\", \"row\": 0, \"on\": \"billlistap\", \"form\": \"emr_adjustoperprogress\"},"
                + " {\"item\": \"btn_adjustdatalog\", \"on\": \"toolbarap\", \"form\": \"emr_adjust_list\"},"
                + " {\"set\": \"optype\", \"value\": \"2\", \"form\": \"emr_adjustdatalog_list\"}, {\"click\": \"reportfilterap\", \"form\": \"emr_adjustdatalog_list\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // EL01 was saved (B), so the audit moves it to audited (C).
        assertEquals("C", BusinessDataServiceHelper.loadSingle(7601L, "emr_rptadjust").getString("status"));
        assertTrue(out, out.contains("\"form\":\"emr_adjustoperprogress\",\"key\":\"billlistap\",\"rows\":[[\"2\",\"2\",2,1,1,"));
        // EL02 was already audited, so its entry on the failed-log page carries the refusal and
        // the failed status.
        assertTrue(out, out.contains("\"detailrunmsg\":\"EL02: 只有保存状态的分录可以审核。\"") && out.contains("\"status\":\"失败\""));
        // The data log filtered to optype 2 shows EL01's audited entries keyed by entity|currency,
        // one for each side of the 250.
        assertTrue(out, out.contains("\"E01|CNY\"") && out.contains("\"E02|CNY\""));
    }
}
