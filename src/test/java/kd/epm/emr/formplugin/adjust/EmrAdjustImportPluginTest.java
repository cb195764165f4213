/*
 * Drives the list's import dialog with a generated workbook and checks the messages, the list's
 * rows and the stored entries. importing opens the dialog, uploads the rows as adjust.xlsx into
 * the emr_import form and confirms with btnok. The template test instead downloads the dialog's
 * template and uploads it back unchanged.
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

/** Adjustments imported from a workbook on the list belong to the year, period and entity given, so the list shows them; an unknown member saves nothing. */
public class EmrAdjustImportPluginTest {
    /**
     * Header row: each column is a field number with a caption in parentheses, and the entity and
     * currency columns carry the dimension names. Data rows must follow this column order.
     */
    static final String[] HEAD = {"number(编码)", "name(名称)", "year(Year)", "period(Period)", "belongsubject(所属组织)", "adjustcatalog(分类)",
        "emr_entity(Entity)", "emr_currency(Currency)", "debit(借方)", "credit(贷方)"};

    /**
     * The first array passed is the header and the rest are data rows, so workbook row 2 is the
     * first data row.
     */
    static Host importing(String[]... rows) {
        return AdjustData.list("", "{\"item\": \"bar_import\", \"on\": \"toolbarap\"}, " + BaseData.upload("adjust.xlsx", "emr_import", rows)
                + ", {\"click\": \"btnok\", \"form\": \"emr_import\"}");
    }

    @Test
    public void importedAdjustmentsAreListed() {
        // Two rows sharing number IMP01 become one adjustment with two entries: E01 debit 100 and
        // E02 credit 100. The catalog cells are blank, yet the list shows the row under root.
        Host host = importing(HEAD, new String[]{"IMP01", "Imported", "FY2025", "M02", "Entity", "", "E01", "CNY", "100", ""},
                new String[]{"IMP01", "Imported", "FY2025", "M02", "Entity", "", "E02", "CNY", "", "100"});
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入成功。"));
        assertTrue(out, out.contains("[\"IMP01\",\"Imported\",\"A\",\"Entity\",\"root\"]"));
        // [0] assumes IMP01 was saved; if it was not, this throws rather than failing an
        // assertion.
        DynamicObject head = BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[]{new QFilter("number", "=", "IMP01")})[0];
        DynamicObject[] entries = BusinessDataServiceHelper.load("emr_rptadjustentry", "summoney,groupnum", new QFilter[]{new QFilter("adjust", "=", head.getPkValue())});
        assertEquals(2, entries.length);
        // each entry's amount is debit less credit, both in the adjustment's first group
        assertEquals(100, entries[0].getBigDecimal("summoney").intValue());
        assertEquals(-100, entries[1].getBigDecimal("summoney").intValue());
        // The group number is stored as the text 01, with a leading zero.
        assertEquals("01", entries[1].getString("groupnum"));
    }

    @Test
    public void theTemplateDownloadedFromTheDialogImports() {
        // The download step comes first; the upload marked download true then feeds that
        // downloaded template back into the dialog.
        Host host = AdjustData.list("", "{\"item\": \"bar_import\", \"on\": \"toolbarap\"}, {\"click\": \"btndownload\", \"form\": \"emr_import\"},"
                + " {\"upload\": \"template.xlsx\", \"download\": true, \"form\": \"emr_import\"}, {\"click\": \"btnok\", \"form\": \"emr_import\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The downloaded template's file name starts with BM1.
        assertTrue(out, out.contains("\"action\":\"download\"") && out.contains("BM1_adjust_template.xlsx"));
        assertTrue(out, out.contains("导入成功。"));
    }

    @Test
    public void anUnknownMemberSavesNothing() {
        // E99 names no Entity member, and the message cites workbook row 2, the first data row.
        Host host = importing(HEAD, new String[]{"IMP03", "Bad", "FY2025", "M02", "Entity", "", "E99", "CNY", "1", ""});
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入失败：第2行Entity成员E99不存在。"));
        // Only the two adjustments the list fixture already holds remain, so nothing from the
        // failed workbook was written.
        assertEquals(2, BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[0]).length);
    }
}
