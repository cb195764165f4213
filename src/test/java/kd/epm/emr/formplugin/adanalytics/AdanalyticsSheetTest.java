package kd.epm.emr.formplugin.adanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.oper.DataunitOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.ExportOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.LinkdataOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.QueryOperInfo;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.adanalytics.spreadv2.EmrAdanalyticsFormPluginV2;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * J33: the ad-hoc analysis sheet. The query page stops at the licence check, so the sheet form it
 * opens in its content panel (emr_adanalytics_spreadv2) is opened directly and sent the query
 * message the query page sends; BM1's data rows are summed per entity and currency.
 */
public class AdanalyticsSheetTest {
    static final String DATA = "\"emr_bm1data\": [{\"id\": 901, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 100},"
            + "{\"id\": 902, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 20.5},"
            + "{\"id\": 903, \"entity\": \"E02\", \"currency\": \"CNY\", \"amount\": 300},"
            + "{\"id\": 904, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 5}]";

    /** The sheet as the page keeps it: its plug-ins live one request, a new one reads it back. */
    static AnalysisSheet sheet(Host host) {
        return (AnalysisSheet) ((EmrAdanalyticsFormPluginV2) host.getView().getPlugInProxy().getPlugIns().get(0)).getSheetManager().getSheet();
    }

    static Object value(AnalysisSheet sheet, int r, int c) {
        return sheet.getCell(r, c).getValue();
    }

    /** The query page sends the sheet an operation (query, unit, export, linkage). */
    static List<String> send(Host host, Object info) {
        return host.step("{\"message\": \"" + info.getClass().getName() + "\", \"data\": " + JSON.toJSONString(info) + "}");
    }

    /** A click on the +/- of a row header cell. */
    static void groupNodeChange(Host host, int r, int c) {
        host.step("{\"spread\": \"invokePluginMethod\", \"post\": {\"invokeParams\": {\"invokemethod\": \"groupNodeChange\", \"cell\": {\"r\": " + r
                + ", \"c\": " + c + "}}}}");
    }

    @Test
    public void theSheetSumsTheDataAndExpandsAndCollapsesItsMembers() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        BaseData.assertNoException(host);

        // rows: entity x currency with data; column: the amount field
        send(host, new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L)));
        assertEquals(4, sheet(host).getMaxRowCount());
        assertEquals(Arrays.asList("E01", "CNY", new BigDecimal("105")), Arrays.asList(value(sheet(host), 1, 0), value(sheet(host), 1, 1), value(sheet(host), 1, 2)));
        assertEquals(new BigDecimal("20.5"), value(sheet(host), 2, 2));
        assertEquals(new BigDecimal("300"), value(sheet(host), 3, 2));

        // the parent entity sums its children and opens into them
        AdanalyticsSavaDto dto = AdanalyticsHelper.createNewSaveDto(1L);
        dto.getRightAreaDto().getRelationModelParam().getRowMap().put(51L,
                new RelationModelParam.SelectedItem(Arrays.asList(new EmrDefaultDimMember(101L, "All entities", "Entity", 0))));
        send(host, new QueryOperInfo(dto));
        assertEquals("+  Entity", value(sheet(host), 1, 0));
        assertEquals(new BigDecimal("405"), value(sheet(host), 1, 2));
        groupNodeChange(host, 1, 0);
        assertEquals(5, sheet(host).getMaxRowCount());
        assertEquals(Arrays.asList("-  Entity", "E01", "E02"), Arrays.asList(value(sheet(host), 1, 0), value(sheet(host), 2, 0), value(sheet(host), 3, 0)));
        assertEquals(new BigDecimal("300"), value(sheet(host), 3, 2));
        groupNodeChange(host, 1, 0);
        assertEquals(3, sheet(host).getMaxRowCount());
        assertEquals("+  Entity", value(sheet(host), 2, 0));
        assertEquals("USD", value(sheet(host), 2, 1));

        // thousands: 405 -> 0.41
        send(host, new DataunitOperInfo(2));
        assertEquals(new BigDecimal("0.41"), value(sheet(host), 1, 2));

        // a data cell cannot be expanded
        groupNodeChange(host, 1, 2);
        String messages = String.join("\n", host.getView().getMessages());
        assertTrue(messages, messages.contains("当前单元格在数据区域，不支持本操作。"));
    }

    @Test
    public void aQueryWithoutDataShowsATipAndLeavesTheSheetEmpty() {
        Host host = BaseData.run(BaseData.script("", "emr_adanalytics_spreadv2", "", ""));
        send(host, new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L)));
        String messages = String.join("\n", host.getView().getMessages());
        assertTrue(messages, messages.contains("本次查询无数据，请重新选择行列维成员和页面维成员。"));
        assertEquals(0, sheet(host).getMaxRowCount());
    }

    /** The query page's export button: the client's spread, holding the sheet's values, is told to export them to an Excel file. */
    @Test
    public void exportTellsTheClientSpreadToWriteTheSheetToAnExcelFileAndLogsIt() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        send(host, new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L)));
        List<Object[]> actions = host.getView().getService(IClientViewProxy.class).getActions();
        String sent = Arrays.deepToString(actions.toArray());
        assertTrue(sent, sent.contains("{r=1, v=105, c=2}, {r=2, v=20.5, c=2}, {r=3, v=300, c=2}"));

        int before = actions.size();
        send(host, new ExportOperInfo());
        assertEquals(before + 1, actions.size());
        assertEquals("[spreadap, exportExcelFile, [{fileName=即席分析}]]", Arrays.deepToString(actions.get(before)));
        DynamicObject[] logs = QueryServiceHelper.query("epbs_oplog", "opkey,description,formid", new QFilter[] {new QFilter("opkey", "=", "btn_export")}).toArray(new DynamicObject[0]);
        assertEquals(1, logs.length);
        assertEquals("导出成功", logs[0].getString("description"));
        assertEquals("emr_adanalytics_spreadv2", logs[0].getString("formid"));

        // nothing to export before a query
        host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        send(host, new ExportOperInfo());
        sent = Arrays.deepToString(host.getView().getService(IClientViewProxy.class).getActions().toArray());
        assertTrue(sent, !sent.contains("exportExcelFile"));
        String messages = String.join("\n", host.getView().getMessages());
        assertTrue(messages, messages.contains("当前表格无数据，请调整页面或行列维后再重试。"));
    }

    /** The query page's linkage button: the selected data cell opens the data query with that cell's members. */
    @Test
    public void linkageQueryOpensTheDataQueryWithTheSelectedCellsMembers() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        send(host, new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L)));

        // no cell selected yet
        send(host, new LinkdataOperInfo());
        assertTrue(host.getView().getMessages().toString(), host.getView().getMessages().contains("tip: 请选择单元格区域。"));
        assertEquals(0, host.getView().getChildren().size());

        // the client selects E01 / CNY / 105
        host.step("{\"cells\": \"C2\"}");
        send(host, new LinkdataOperInfo());
        assertEquals(1, host.getView().getChildren().size());
        FormView query = host.getView().getChildren().get(0);
        assertEquals("emr_dataqueryanalytics", query.getFormShowParameter().getFormId());
        JSONObject input = JSON.parseObject((String) query.getFormShowParameter().getCustomParams().get("forminput"));
        assertEquals("linkquery", input.getString("sourceType"));
        JSONObject params = input.getJSONObject("emrDataQueryParams");
        assertEquals(31L, params.getLongValue("bizModelId"));
        assertEquals("E01", params.getJSONObject("fieldMap").getJSONObject("51").getJSONArray("members").getJSONObject(0).getString("number"));
        assertEquals("CNY", params.getJSONObject("fieldMap").getJSONObject("52").getJSONArray("members").getJSONObject(0).getString("number"));
    }
}
