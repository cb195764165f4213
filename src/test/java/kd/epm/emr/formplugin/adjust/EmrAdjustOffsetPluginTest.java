/*
 * Opens adjustments from the list and works their sheet-style entry page. One test types a new row
 * 4 into an existing adjustment and saves it. The other creates an adjustment through the
 * basic-info dialog and saves it with no rows. Stored entries and the adjustment count are then
 * read back.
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
 * An adjustment opened from the list shows its entries with their members; a row typed into its sheet is saved
 * with the entity and currency typed; a new adjustment saved empty is refused by the sheet validators.
 */
public class EmrAdjustOffsetPluginTest {
    /**
     * Routes a step to the adjustreport sheet on the entry form.
     */
    private static final String SHEET = "\"on\": \"adjustreport\", \"form\": \"emr_adjustoffset_manentry\"";

    @Test
    public void aRowTypedIntoAnOpenedAdjustmentIsSavedWithItsMembers() {
        // The number hyperlink on row 0 opens adjustment 7601. C4 is selected, then row 4 gets a
        // description, entity E02, currency USD and 30 in column F before saving.
        Host host = AdjustData.list("", "{\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\"},"
                + " {\"cells\": \"C4\", " + SHEET + "}, {\"type\": {\"C4\": \"Fee\", \"D4\": \"E02\", \"E4\": \"USD\", \"F4\": 30}, " + SHEET + "},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_adjustoffset_manentry\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Either form of the existing entry's entity, shown as number|name, satisfies the check.
        assertTrue(out, out.contains("\"v\":\"E01|Entity 01\"") || out.contains("E01|Entity 01"));
        assertTrue(out, out.contains("保存成功。"));
        DynamicObject[] entries = BusinessDataServiceHelper.load("emr_rptadjustentry", "description,emr_entity,emr_currency,debit",
                new QFilter[]{new QFilter("adjust", "=", 7601L)}, "showseq");
        // Three entries sorted by showseq: the two already stored, then the typed row.
        assertEquals(3, entries.length);
        // E02 resolved to 103 and USD to 403, so the typed codes were stored as member ids.
        assertEquals(103L, entries[2].getDynamicObject("emr_entity").getPkValue());
        assertEquals(403L, entries[2].getDynamicObject("emr_currency").getPkValue());
        // The first stored entry keeps its entity 102.
        assertEquals(102L, entries[0].getDynamicObject("emr_entity").getPkValue());
    }

    @Test
    public void aNewAdjustmentSavedEmptyIsRefused() {
        // PROCESS seeds the process picked as 602 in the dialog. btnok opens the new adjustment's
        // entry page, which is then saved with no rows.
        Host host = AdjustData.list(AdjustData.PROCESS, "{\"item\": \"btn_addnew\", \"on\": \"toolbarap\"},"
                + " {\"set\": \"name\", \"value\": {\"zh_CN\": \"New\"}, \"form\": \"emr_adjust_basicinfo\"},"
                + " {\"set\": \"process\", \"value\": 602, \"form\": \"emr_adjust_basicinfo\"}, {\"click\": \"btnok\", \"form\": \"emr_adjust_basicinfo\"},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_adjustoffset_manentry\"}");
        String out = BaseData.text(host.getLines());
        // The emr_adjusttree_bottom form in the output shows the entry page was reached.
        assertTrue(out, out.contains("\"form\":\"emr_adjusttree_bottom\""));
        assertTrue(out, out.contains("请至少录入一行明细分录。"));
        // Still two adjustments, so the refused save wrote none.
        assertEquals(2, BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[0]).length);
    }
}
