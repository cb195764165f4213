package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;

import kd.bos.form.spread.Spread;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J27 (report filling) and J48 (data trace), run through the host stand-in; they run when the report page is in the build. */
public class ReportFillingTest {

    static boolean inBuild(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    static Host openReport() {
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.report.EmrReportProcessPlugin"));
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.reportTemplate(), ReportPageOpener.class.getName(),
                "\"KEY_MODEL_ID\": \"1\", \"rptscheme\": 701, \"reportpostman\": \"" + ReportData.postman() + "\"",
                "{\"tab\": \"811|102|402\", \"on\": \"reporttab\"}"));
        return host;
    }

    static void spread(Host host, String action, Map<String, Object> post) {
        ((Spread) host.getActiveView().getControl("report")).fireSpreadAction(action, post);
    }

    static void select(Host host, int r, int c) {
        Map<String, Object> sel = new HashMap<>();
        sel.put("selRows", Arrays.asList(r));
        sel.put("selCols", Arrays.asList(c));
        spread(host, "selectedSpread", sel);
    }

    static void type(Host host, Object[]... cells) {
        List<Map<String, Object>> values = new java.util.ArrayList<>();
        for (Object[] c : cells) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("r", c[0]);
            v.put("c", c[1]);
            v.put("v", c[2]);
            values.add(v);
        }
        Map<String, Object> post = new HashMap<>();
        post.put("values", values);
        spread(host, "updateCellValue", post);
    }

    /** What the sheet client calls back after the save button (its values, then the save, then the sheet json). */
    static void clientCallsBack(Host host) {
        for (String m : new String[] {"rangeValues", "invokeSaveEvent", "actionSaveSpreadJson"}) {
            Map<String, Object> ip = new HashMap<>();
            ip.put("invokemethod", m);
            ip.put("data", "actionSaveSpreadJson".equals(m) ? "{\"sheets\":{}}" : "[]");
            Map<String, Object> p = new HashMap<>();
            p.put("invokeParams", ip);
            spread(host, "invokePluginMethod", p);
        }
    }

    @Test
    public void theReportShowsTheStoredDataAndSavesWhatIsEntered() {
        Host host = openReport();
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("{\"method\":\"updataValue\",\"args\":{\"r\":1,\"c\":1,\"v\":1500}}"));
        select(host, 1, 2);
        type(host, new Object[] {1, 2, 250});
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\"}");
        clientCallsBack(host);
        out = BaseData.text(host.step("{\"event\": \"saved\"}"));
        assertTrue(out, out.contains("\"entity\":\"emr_bm2data\"") && out.contains("\"year\":\"FY2025\",\"period\":\"M01\"") && out.contains("\"fmoney\":250"));
        assertTrue(out, out.contains("\"entity\":\"emr_reportentity\"") && out.contains("\"reportstatus\":\"B\""));
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("保存成功。"));
    }

    @Test
    public void aValueThatIsNotANumberIsRefusedAndNothingIsStored() {
        Host host = openReport();
        select(host, 2, 1);
        type(host, new Object[] {1, 2, 250}, new Object[] {2, 1, "abc"});
        String out = BaseData.text(host.step("{\"event\": \"typed\"}"));
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("单元格B3只能输入数值。"));
        assertFalse(out, out.contains("\"entity\":\"emr_bm2data\""));
    }

    @Test
    public void theDataTraceOfACellShowsItsValue() {
        Assume.assumeTrue(inBuild("kd.epm.emr.formplugin.datatrace.DataTraceFormPlguin"));
        Host host = openReport();
        select(host, 1, 1);
        Map<String, Object> ip = new HashMap<>();
        ip.put("invokemethod", "openDataTrace");
        Map<String, Object> p = new HashMap<>();
        p.put("invokeParams", ip);
        spread(host, "invokePluginMethod", p);
        host.step("{\"event\": \"traced\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"form\":\"emr_datatracepage\""));
        assertTrue(out, out.contains("{\"r\":1,\"v\":1500,\"c\":1}"));
    }
}
