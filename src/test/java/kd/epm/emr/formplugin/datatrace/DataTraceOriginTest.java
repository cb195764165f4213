/*
 * Opens the data trace origin form with a trace made of an event type, an object id and a
 * description, and checks what the form shows for a report fill and for a rule. The open helper
 * serialises the trace and the traced field values to JSON and nests them as strings inside the
 * form parameters. It also seeds one template, 811, and one rule, 901, for the object ids to point
 * at.
 */
package kd.epm.emr.formplugin.datatrace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.emr.formplugin.report.ReportData;
import standin.Host;

/** The origin of a traced value (which report, rule or import put it there), run through the host stand-in. */
public class DataTraceOriginTest {

    /**
     * Builds the open parameters from the given trace parts, with the model fixed to 1 and the
     * business model fixed to 31.
     */
    private static Host open(String eventType, long objectId, String traceDesc, boolean withFields) {
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("eventType", eventType);
        trace.put("objectId", objectId);
        trace.put("traceDesc", traceDesc);
        trace.put("opUser", "Alice");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("entity", "E01");
        fields.put("currency", "CNY");
        // The amount is sent as 1500.00, while the report test expects the output to show 1500.
        fields.put("amount", new java.math.BigDecimal("1500.00"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("model", "1");
        params.put("bizmodel", "31");
        params.put("dimfieldValue", "1500");
        // fastjson leaves null map values out by default, so with withFields false the fieldMap
        // key is absent, not null.
        params.put("fieldMap", withFields ? JSON.toJSONString(fields) : null);
        params.put("traceInfo", JSON.toJSONString(trace));
        // The whole params map is serialised, and substring then drops its outer braces so the
        // entries fit the parameter slot of BaseData.script. For example, {"KEY_MODEL_ID":"1",...}
        // becomes "KEY_MODEL_ID":"1",....
        String p = JSON.toJSONString(params);
        String extra = ReportData.SCHEMES + ", \"emr_templateentity\": [{\"id\": 811, \"number\": \"T1\", \"name\": \"Balance sheet\", \"model\": 1}],"
                + " \"emr_rule_entity\": [{\"id\": 901, \"number\": \"R1\", \"name\": \"Copy actuals\", \"model\": 1}]";
        return BaseData.run(BaseData.script(extra, "emr_datatrace_origin", p.substring(1, p.length() - 1), ""));
    }

    @Test
    public void aValueFilledInAReportShowsTheReportAndItsScheme() {
        // Event R4 with object 811 points at the Balance sheet template, and traceDesc carries
        // scheme 701 as JSON text.
        Host host = open("R4", 811L, "{\"schemeId\": 701}", true);
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("报表填报"));
        assertTrue(out, out.contains("Balance sheet"));
        assertTrue(out, out.contains("Monthly scheme"));
        // The traced entity and amount must show in the output with their field labels.
        assertTrue(out, out.contains("E01|"));
        assertTrue(out, out.contains("amount|Amount: 1500"));
    }

    @Test
    public void aValueOfARuleShowsTheRuleAndItsCommand() {
        // Event C1 with object 901 points at the Copy actuals rule. Its traceDesc is plain text
        // and must appear as given.
        Host host = open("C1", 901L, "entity=E02", true);
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("Copy actuals"));
        assertTrue(out, out.contains("entity=E02"));
    }

    @Test
    public void withoutTheTracedFieldsTheFormStaysAsDesigned() {
        Host host = open("R4", 811L, "{\"schemeId\": 701}", false);
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // With no fieldMap, the template's name never reaches the output even for a valid R4
        // trace.
        assertFalse(out, out.contains("Balance sheet"));
    }
}
