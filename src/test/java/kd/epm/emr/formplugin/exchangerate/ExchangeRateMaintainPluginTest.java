/*
 * Drives the rate maintenance page for scheme 7, whose layout puts year and period in the filters
 * and source and target in the list. One test adds a row on the page, is refused a row with equal
 * source and target, then saves and exports. The other imports uploaded workbooks, first one with
 * a bad row and then a good one. Both tests check the page output and then the stored rates of
 * scheme 7.
 */
package kd.epm.emr.formplugin.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * Rates of a scheme are shown under the scheme's filter members, edited (a row with the same
 * source and target is refused), saved (the shown rate updated, the new one added) and exported.
 */
public class ExchangeRateMaintainPluginTest {

    static final String FORM = "emr_exchangeratemaintain";
    /**
     * Rate 81 is the one rate shown under year 202 and period 302; the layout JSON is nested as an
     * escaped string inside the scheme record.
     */
    static final String DATA = "\"emr_exchangeratescheme\": [{\"id\": 7, \"number\": \"RS1\", \"name\": \"Month end\", \"model\": 1, \"domain\": 21, \"sequence\": 1,"
            + " \"layout\": \"{\\\"filterFields\\\":[\\\"year\\\",\\\"period\\\"],\\\"listFields\\\":[\\\"source\\\",\\\"target\\\"]}\"}],"
            + "\"emr_exchangerate\": [{\"id\": 81, \"scheme\": 7, \"year\": 202, \"period\": 302, \"source\": 402, \"target\": 403, \"periodend\": 6.9, \"precision\": 4}]";

    @Test
    public void editSaveAndExportRates() {
        // Row 1 is the added row: its target is first set equal to its source, which must be
        // refused, and is then set to 404 before the rate 7.8 is entered.
        Host host = BaseData.run(BaseData.script(DATA, FORM, "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"node\": \"7\", \"on\": \"treeviewap\"},"
                        + "{\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
                        + "{\"item\": \"bar_addrow\", \"on\": \"toolbarap_entryentity\"},"
                        + "{\"set\": \"entry_source\", \"value\": 403, \"row\": 1}, {\"set\": \"entry_target\", \"value\": 403, \"row\": 1},"
                        + "{\"set\": \"entry_target\", \"value\": 404, \"row\": 1}, {\"set\": \"periodend\", \"value\": 7.8, \"row\": 1},"
                        + "{\"item\": \"save\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The page must ask for the fiscal year before the year filter is set.
        assertTrue(out, out.contains("请选择“财年”。"));
        assertTrue(out, out.contains("源币和目标币不可相同"));
        assertTrue(out, out.contains("保存成功。"));
        // Saving writes back the shown rate 81 as an update as well as inserting the new row.
        assertTrue(out, out.contains("\"op\":\"update\",\"entity\":\"emr_exchangerate\",\"id\":81"));
        assertEquals(2, QueryServiceHelper.query("emr_exchangerate", "id", new QFilter[]{new QFilter("scheme", "=", 7L)}).size());
        // The decimal is stripped of trailing zeros so that a stored scale such as 7.8000 still
        // reads as 7.8.
        assertEquals("7.8", QueryServiceHelper.queryOne("emr_exchangerate", "periodend", new QFilter[]{new QFilter("target", "=", 404L)})
                .getBigDecimal("periodend").stripTrailingZeros().toPlainString());

        // Both rows are selected before export; the host returned by run keeps the page open, so
        // these steps continue from the saved state.
        host.step("{\"select\": [0, 1], \"on\": \"entryentity\"}");
        out = BaseData.text(host.step("{\"item\": \"export\", \"on\": \"toolbarap\"}"));
        assertTrue(out, out.contains("download"));
    }

    /** The user uploads a workbook (the export's columns, one row per rate) and confirms. */
    private static String upload(Host host, String[]... rows) {
        // The first array in rows is the header row; null is passed as the second argument of
        // upload.
        host.step(BaseData.upload("rates.xlsx", null, rows));
        // Only the output of the confirm step is returned, so callers check the import's result
        // alone.
        return BaseData.text(host.step("{\"click\": \"btnok\"}"));
    }

    @Test
    public void importUpdatesAndAddsRatesAndRefusesABadRow() {
        // The header names the page's filter and list fields plus the two rate values.
        String[] head = {"year", "period", "source", "target", "periodend", "precision"};
        Host host = BaseData.run(BaseData.script(DATA, FORM, "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"node\": \"7\", \"on\": \"treeviewap\"},"
                        + "{\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302}, {\"item\": \"import\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The import page is opened with the scheme id 7.
        assertTrue(out, out.contains("\"rateSchemeId\":7"));
        // a row with the same source and target: nothing is imported
        out = upload(host, head, new String[]{"FY2024", "M01", "CNY", "USD", "7.1", "4"}, new String[]{"", "", "CNY", "CNY", "1", ""});
        // One bad row fails the whole file: the good first row is not stored either, so the count
        // stays at 1.
        assertTrue(out, out.contains("导入失败"));
        assertEquals(1, QueryServiceHelper.query("emr_exchangerate", "id", new QFilter[]{new QFilter("scheme", "=", 7L)}).size());
        // the bad file is closed with its dialog; the shown rate is updated and a rate for the filter's year and period is added
        host.step("{\"op\": \"close\"}");
        // The import page is opened again for a second upload.
        host.step("{\"item\": \"import\", \"on\": \"toolbarap\"}");
        out = upload(host, head, new String[]{"FY2024", "M01", "CNY", "USD", "7.1", "4"}, new String[]{"", "", "CNY", "EUR", "7.8", ""});
        assertTrue(out, out.contains("导入成功。"));
        // The first row is expected to match rate 81 by its members, so that rate's period-end
        // value becomes 7.1.
        assertEquals("7.1", QueryServiceHelper.queryOne("emr_exchangerate", "periodend", new QFilter[]{new QFilter("id", "=", 81L)})
                .getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        // The second row left year and period blank, so the added rate, found by target 404, takes
        // period 302 from the page filter.
        assertEquals(302L, QueryServiceHelper.queryOne("emr_exchangerate", "period", new QFilter[]{new QFilter("target", "=", 404L)}).getLong("period"));
        // A successful import also inserts an operation log record.
        assertTrue(out, out.contains("\"op\":\"insert\",\"entity\":\"epbs_oplog\""));
    }
}
