package kd.epm.emr.formplugin.adanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.oper.DataunitOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.QueryOperInfo;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.adanalytics.spreadv2.EmrAdanalyticsFormPluginV2;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.bean.EpbsContext;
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

    static Object value(AnalysisSheet sheet, int r, int c) {
        return sheet.getCell(r, c).getValue();
    }

    @Test
    public void theSheetSumsTheDataAndExpandsAndCollapsesItsMembers() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_adanalytics_spreadv2", "", ""));
        BaseData.assertNoException(host);
        EmrAdanalyticsFormPluginV2 sheetPlugin = (EmrAdanalyticsFormPluginV2) host.getView().getPlugInProxy().getPlugIns().get(0);

        // rows: entity x currency with data; column: the amount field
        sheetPlugin.receiveMessage(new EpbsContext<>(QueryOperInfo.class.toString(), new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L))));
        AnalysisSheet sheet = (AnalysisSheet) sheetPlugin.getSheetManager().getSheet();
        assertEquals(4, sheet.getMaxRowCount());
        assertEquals(Arrays.asList("E01", "CNY", new BigDecimal("105")), Arrays.asList(value(sheet, 1, 0), value(sheet, 1, 1), value(sheet, 1, 2)));
        assertEquals(new BigDecimal("20.5"), value(sheet, 2, 2));
        assertEquals(new BigDecimal("300"), value(sheet, 3, 2));

        // the parent entity sums its children and opens into them
        AdanalyticsSavaDto dto = AdanalyticsHelper.createNewSaveDto(1L);
        dto.getRightAreaDto().getRelationModelParam().getRowMap().put(51L,
                new RelationModelParam.SelectedItem(Arrays.asList(new EmrDefaultDimMember(101L, "All entities", "Entity", 0))));
        sheetPlugin.receiveMessage(new EpbsContext<>(QueryOperInfo.class.toString(), new QueryOperInfo(dto)));
        assertEquals("+  Entity", value(sheet = (AnalysisSheet) sheetPlugin.getSheetManager().getSheet(), 1, 0));
        assertEquals(new BigDecimal("405"), value(sheet, 1, 2));
        Map<String, Object> cell = new HashMap<>();
        cell.put("r", 1);
        cell.put("c", 0);
        Map<String, Object> arg = new HashMap<>();
        arg.put("cell", cell);
        sheetPlugin.groupNodeChange(arg);
        assertEquals(5, sheet.getMaxRowCount());
        assertEquals(Arrays.asList("-  Entity", "E01", "E02"), Arrays.asList(value(sheet, 1, 0), value(sheet, 2, 0), value(sheet, 3, 0)));
        assertEquals(new BigDecimal("300"), value(sheet, 3, 2));
        sheetPlugin.groupNodeChange(arg);
        assertEquals(3, sheet.getMaxRowCount());
        assertEquals("+  Entity", value(sheet, 2, 0));
        assertEquals("USD", value(sheet, 2, 1));

        // thousands: 405 -> 0.41
        sheetPlugin.receiveMessage(new EpbsContext<>(DataunitOperInfo.class.toString(), new DataunitOperInfo(2)));
        assertEquals(new BigDecimal("0.41"), value(sheet, 1, 2));

        // a data cell cannot be expanded
        cell.put("c", 2);
        sheetPlugin.groupNodeChange(arg);
        String messages = String.join("\n", host.getView().getMessages());
        assertTrue(messages, messages.contains("当前单元格在数据区域，不支持本操作。"));
    }

    @Test
    public void aQueryWithoutDataShowsATipAndLeavesTheSheetEmpty() {
        Host host = BaseData.run(BaseData.script("", "emr_adanalytics_spreadv2", "", ""));
        EmrAdanalyticsFormPluginV2 sheetPlugin = (EmrAdanalyticsFormPluginV2) host.getView().getPlugInProxy().getPlugIns().get(0);
        sheetPlugin.receiveMessage(new EpbsContext<>(QueryOperInfo.class.toString(), new QueryOperInfo(AdanalyticsHelper.createNewSaveDto(1L))));
        String messages = String.join("\n", host.getView().getMessages());
        assertTrue(messages, messages.contains("本次查询无数据，请重新选择行列维成员和页面维成员。"));
        assertEquals(0, ((AnalysisSheet) sheetPlugin.getSheetManager().getSheet()).getMaxRowCount());
    }
}
