/*
 * Opens the ad-hoc analysis sheets with four BM1 data rows and replays the messages the query page
 * sends, asserting on cell updates found in the output text. The covered flows are sums per entity
 * and currency, scaling by unit, opening a parent entity into its children, the tip shown for an
 * empty query, export, and linkage to the data query. Messages are named by an oper class name
 * under OPER, and query() builds the main query message.
 */
package kd.epm.emr.formplugin.adanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * The ad-hoc analysis sheets. The query page stops at the licence check, so the sheet it opens in its content
 * panel (emr_adanalytics_spreadv2; the older emr_adanalytics_spread is on the app menu) is opened directly and sent
 * the messages the query page sends; BM1's data rows are summed per entity and currency.
 */
public class AdanalyticsSheetTest {
    /**
     * E01/CNY appears twice (901 with 100 and 904 with 5), so the sheet must sum it to 105. The
     * 20.5 checks that decimals survive.
     */
    static final String DATA = "\"emr_bm1data\": [{\"id\": 901, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 100},"
            + "{\"id\": 902, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 20.5},"
            + "{\"id\": 903, \"entity\": \"E02\", \"currency\": \"CNY\", \"amount\": 300},"
            + "{\"id\": 904, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 5}]";

    /**
     * An oper class's simple name is appended to this prefix to name a message.
     */
    static final String OPER = "kd.epm.emr.business.adanalytics.dto.oper.";

    /** The query page's query message: BM1's entity and currency on the rows (entity: the members given), amount as value. */
    static String query(String entityMembers) {
        // Fields 51 and 52 go on the rows and field 53 is the value. With "" for the entity
        // members, the sheet shows each entity found in the data, which gives the three rows
        // checked in the first test.
        return "{\"message\": \"" + OPER + "QueryOperInfo\", \"data\": {\"savaDto\": {\"headAreaDto\": {\"modelId\": 1, \"bizModelId\": 31,"
                + " \"displayStyle\": \"1\", \"filterAgg\": true, \"pageSize\": 100, \"unit\": 1}, \"rightAreaDto\": {\"type\": \"field\","
                + " \"relationModelParam\": {\"rowMap\": {\"51\": {\"members\": [" + entityMembers + "]}, \"52\": {\"members\": []}},"
                + " \"colMap\": {}, \"pageMap\": {}, \"hideMap\": {}, \"filtersResult\": {\"condition\": \"\"}, \"valList\": [53],"
                + " \"valIsInCol\": true, \"valAreaType\": 1}}}}}";
    }

    static String text(List<String> lines) {
        return BaseData.text(lines);
    }

    @Test
    public void bothSheetsSumTheDataAndOpenAParentIntoItsChildren() {
        // Both sheets must produce the same cells for the same messages; only the way a parent is
        // opened differs.
        for (String form : new String[] {"emr_adanalytics_spreadv2", "emr_adanalytics_spread"}) {
            Host host = BaseData.run(BaseData.script(DATA, form, "", query("")));
            BaseData.assertNoException(host);
            String out = text(host.getLines());
            // E01/CNY 100 + 5, E01/USD 20.5, E02/CNY 300
            assertTrue(out, out.contains("[{\"r\":1,\"v\":105,\"c\":2},{\"r\":2,\"v\":20.5,\"c\":2},{\"r\":3,\"v\":300,\"c\":2}]"));

            // thousands: 105 -> 0.11
            out = text(host.step("{\"message\": \"" + OPER + "DataunitOperInfo\", \"data\": {\"unit\": 2}}"));
            // With unit 2, 105 / 1000 = 0.105 is shown to two places, and the rounding takes it up
            // to 0.11.
            assertTrue(out, out.contains("{\"r\":1,\"c\":2,\"v\":0.11}"));

            // the parent entity sums its children and opens into them
            out = text(host.step(query("{\"id\": 101, \"name\": \"All entities\", \"number\": \"Entity\", \"scope\": 0}")));
            // With parent 101 as the entity member, row 1 is the parent with CNY: 100 + 5 + 300 =
            // 405. The "+" marks it as closed.
            assertTrue(out, out.contains("{\"r\":1,\"v\":\"+  Entity\",\"c\":0}") && out.contains("{\"r\":1,\"v\":405,\"c\":2}"));
            // The newer sheet opens the group through the spread's groupNodeChange on row 1,
            // column 0, while the older one uses expandV1.
            out = text(form.endsWith("v2")
                    ? host.step("{\"spread\": \"invokePluginMethod\", \"post\": {\"invokeParams\": {\"invokemethod\": \"groupNodeChange\","
                            + " \"cell\": {\"r\": 1, \"c\": 0}}}, \"on\": \"spreadap\"}")
                    : expandV1(host));
            // Once the parent is opened, its marker turns to "-" and child E02 appears.
            assertTrue(form + out, out.contains("\"v\":\"-  Entity\"") && out.contains("\"v\":\"E02\""));
            BaseData.assertNoException(host);
        }
        // a data cell cannot be opened
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", query("")));
        String out = text(host.step("{\"spread\": \"invokePluginMethod\", \"post\": {\"invokeParams\": {\"invokemethod\": \"groupNodeChange\","
                + " \"cell\": {\"r\": 1, \"c\": 2}}}, \"on\": \"spreadap\"}"));
        // Column 2 holds the amount, so groupNodeChange on that cell is refused with the data-area
        // tip.
        assertTrue(out, out.contains("当前单元格在数据区域，不支持本操作。"));
    }

    /** The older sheet opens the selected member on the query page's expand message. */
    private static List<String> expandV1(Host host) {
        // A2 is row 1, column 0, the entity cell, which gives the expand message a member to open.
        host.step("{\"cells\": \"A2\", \"on\": \"spreadap\"}");
        return host.step("{\"message\": \"" + OPER + "ExpandOperInfo\", \"data\": {\"expand\": true, \"level\": 1}}");
    }

    @Test
    public void aQueryWithoutDataShowsATipAndLeavesTheSheetEmpty() {
        Host host = BaseData.run(BaseData.script("", "emr_adanalytics_spreadv2", "", query("")));
        String out = text(host.getLines());
        // With no data rows the query shows the no-data tip and never sends cell values.
        assertTrue(out, out.contains("本次查询无数据，请重新选择行列维成员和页面维成员。"));
        assertTrue(out, !out.contains("updataValue"));
    }

    /** The query page's export and linkage buttons: the sheet is exported to Excel; the selected cell opens the data query. */
    @Test
    public void exportWritesTheSheetAndLinkageOpensTheDataQueryOfTheSelectedCell() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        String out = text(host.step("{\"message\": \"" + OPER + "ExportOperInfo\"}"));
        // Before any query the sheet is empty, so export shows a tip and never calls
        // exportExcelFile.
        assertTrue(out, out.contains("当前表格无数据，请调整页面或行列维后再重试。") && !out.contains("exportExcelFile"));

        host.step(query(""));
        out = text(host.step("{\"message\": \"" + OPER + "ExportOperInfo\"}"));
        assertTrue(out, out.contains("\"method\":\"exportExcelFile\",\"args\":[{\"fileName\":\"即席分析\"}]"));
        DynamicObject[] logs = QueryServiceHelper.query("epbs_oplog", "opkey,description,formid", new QFilter[] {new QFilter("opkey", "=", "btn_export")}).toArray(new DynamicObject[0]);
        assertEquals(1, logs.length);
        // A successful export writes exactly one btn_export entry to epbs_oplog.
        assertEquals("导出成功", logs[0].getString("description"));

        // no cell selected yet
        out = text(host.step("{\"message\": \"" + OPER + "LinkdataOperInfo\"}"));
        // Linkage with no selected cell asks for a cell range and does not open the data query.
        assertTrue(out, out.contains("请选择单元格区域。") && !out.contains("emr_dataqueryanalytics"));
        // E01 / CNY / 105
        host.step("{\"cells\": \"C2\", \"on\": \"spreadap\"}");
        // the cell's members and value field, from its context menu
        out = text(host.step("{\"invoke\": \"showCellInfo\", \"on\": \"spreadap\"}"));
        // Cell info lists each member as name|field {value}, one per line, ending with the amount
        // 105 of the E01/CNY cell.
        assertTrue(out, out.contains("Entity|entity {E01};\\nCurrency|currency {CNY};\\nAmount|amount {105};"));
        out = text(host.step("{\"message\": \"" + OPER + "LinkdataOperInfo\", \"form\": \"emr_adanalytics_spreadv2\"}"));
        assertTrue(out, out.contains("\"formId\":\"emr_dataqueryanalytics\"") && out.contains("linkquery"));
        // The linked query's parameters are JSON inside a JSON string, so their quotes show as
        // backslash-quote in the output. (?s) lets .* span lines, and both fields 51 and 52 must
        // carry the members of the selected cell.
        assertTrue(out, out.matches("(?s).*51:\\{\\\\\"members\\\\\":\\[\\{[^]]*\\\\\"number\\\\\":\\\\\"E01\\\\\".*")
                && out.matches("(?s).*52:\\{\\\\\"members\\\\\":\\[\\{[^]]*\\\\\"number\\\\\":\\\\\"CNY\\\\\".*"));
    }
}
