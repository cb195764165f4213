/*
 * Exercises copy-from on the adjustment list. The toolbar opens a dialog whose embedded list is
 * switched to period 302, two January adjustments are selected and copied into the list's period,
 * and the progress page's failed-log link is opened. The seed keeps PERIOD only up to its
 * adjustment key and ends with JANUARY, so these two are the only adjustments. Results are checked
 * through the output text and the copied records.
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

/**
 * "copy from" on the list (its embedded list opened on the list's context) copies January's adjustments, entries included, into the list's period; with the entity
 * check an adjustment with no owning entity is refused and its message is listed on the failed-log page.
 */
public class EmrAdjustCopyFromPluginTest {
    /**
     * Two adjustments in period 302. JAN01 has belongsubject 101 and one entry with debit 300.
     * JAN02 has no belongsubject and no entries. The constant has no trailing comma, so it must
     * end the fixture.
     */
    static final String JANUARY = "\"emr_rptadjust\": ["
            + "{\"id\": 7611, \"number\": \"JAN01\", \"name\": \"January loan\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 0, \"year\": 203, \"period\": 302,"
            + " \"subjecttype\": 11, \"belongsubject\": 101, \"adjustcatalog\": 7500, \"status\": \"C\", \"linkcreatetype\": \"0\"},"
            + "{\"id\": 7612, \"number\": \"JAN02\", \"name\": \"January sales\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 0, \"year\": 203, \"period\": 302,"
            + " \"subjecttype\": 11, \"adjustcatalog\": 7500, \"status\": \"B\", \"linkcreatetype\": \"0\"}],"
            + "\"emr_rptadjustentry\": [{\"id\": 7711, \"adjust\": 7611, \"model\": 1, \"bizmodel\": 31, \"islink\": \"0\", \"showseq\": 1, \"groupnum\": 1, \"dseq\": 1,"
            + " \"emr_entity\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"emr_currency\": {\"$ref\": \"epbs_currencymembertree\", \"id\": 402}, \"debit\": 300, \"summoney\": 300}]";

    @Test
    public void januaryIsCopiedIntoFebruaryWithItsEntries() {
        // The first btn_copy runs before any selection and yields the no-selection tip. The second
        // copies 7611 and 7612 once period 302 is set on the embedded list.
        Host host = AdjustData.run(AdjustData.PERIOD.substring(0, AdjustData.PERIOD.indexOf("\"emr_rptadjust\"")) + JANUARY, "emr_adjust_list", "",
                AdjustData.FILTER + ", {\"item\": \"btn_copyfrom\", \"on\": \"toolbarap\"},"
                + " {\"item\": \"btn_copy\", \"on\": \"toolbarap\", \"form\": \"emr_reportadjustcopyfrom\"},"
                + " {\"set\": \"period\", \"value\": 302, \"form\": \"emr_adjust_list\"}, {\"select\": [7611, 7612], \"on\": \"billlistap\", \"form\": \"emr_adjust_list\"},"
                + " {\"item\": \"btn_copy\", \"on\": \"toolbarap\", \"form\": \"emr_reportadjustcopyfrom\"},"
                + " {\"hyperlink\": \"failedlog\", \"row\": 0, \"on\": \"billlistap\", \"form\": \"emr_adjustoperprogress\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择要操作的数据。"));
        // the embedded list opens on the list's context, its own period then chosen
        assertTrue(out, out.contains("\"rows\":[[\"JAN01\",\"January loan\",\"C\",\"Entity\",\"root\"]]"));
        // Copies land in period 303, the list's period, not in 302.
        DynamicObject[] copies = BusinessDataServiceHelper.load("emr_rptadjust", "number,status", new QFilter[]{new QFilter("period", "=", 303L)});
        assertEquals(out, 1, copies.length);
        // Only JAN01 is copied, and its number gets -C appended.
        assertEquals("JAN01-C", copies[0].getString("number"));
        // The copy's entries are found through the new head's primary key, so they belong to the
        // copy and not to 7611.
        DynamicObject[] entries = BusinessDataServiceHelper.load("emr_rptadjustentry", "emr_entity,debit", new QFilter[]{new QFilter("adjust", "=", copies[0].getPkValue())});
        assertEquals(1, entries.length);
        // compareTo is used because BigDecimal equals also compares scale, and the stored debit
        // may carry a different scale than 300.
        assertEquals(0, entries[0].getBigDecimal("debit").compareTo(new java.math.BigDecimal(300)));
        // JAN02, having no owning entity, fails the entity check. Its message and a failed status
        // appear in the failed-log rows.
        assertTrue(out, out.contains("\"detailrunmsg\":\"JAN02: 分录的组织无效。\"") && out.contains("\"status\":\"失败\""));
    }
}
