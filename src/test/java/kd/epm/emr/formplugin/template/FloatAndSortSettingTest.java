/*
 * Drives the emr_float_param form through Host.run with a JSON script of model data, form
 * parameters and UI steps, then checks the lines the host recorded. Each test resets the shared
 * Store first, so data from an earlier run can't leak in. It passes area definitions, serialized
 * with ObjectSerialUtil, as the arearanges parameter. Results are read back by line kind
 * (exception, return, close), and a confirmed page returns a byte-serialized map from range string
 * to FloatParameterSetting.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;
import standin.Store;

/** The float parameter page lists each float range of the chosen area and returns the switches set per range. */
public class FloatAndSortSettingTest {

    @Test
    public void floatParametersAreReturnedPerFloatRange() {
        Store.get().reset();
        String areas = ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(Arrays.asList(
                TemplateJobs.area("a1", "B3:D8", 0, 2), TemplateJobs.area("a2", "F3:G4", 1))));
        // Ticks show_all on row 1 of entryentity and confirms; the assertions below expect row 1
        // to be the B5:D5 range.
        Host host = Host.run("{\"data\": {" + TemplateJobs.MODEL + "}, \"form\": \"emr_float_param\","
                + "\"params\": {\"KEY_MODEL_ID\": 1, \"arearanges\": \"" + areas + "\", \"areaSetting\": \"B3:D8\"},"
                + "\"steps\": [{\"set\": \"show_all\", \"value\": true, \"row\": 1, \"entry\": \"entryentity\"},"
                + "{\"click\": \"btn_confirm\"}]}");
        // The failure message carries every recorded line, so an unexpected exception shows what
        // the form logged.
        assertTrue(host.getLines().toString(), TemplateJobs.lines(host, "exception").isEmpty());
        List<JSONObject> returned = TemplateJobs.lines(host, "return");
        assertEquals(1, returned.size());
        Map<String, FloatParameterSetting> byRange = ObjectSerialUtil.deSerializedBytes(returned.get(0).getString("data"));
        assertEquals(2, byRange.size());
        assertTrue(byRange.get("B5:D5").isShowAll());
        // Row 0 was left untouched, so its range keeps show_all false.
        assertTrue(!byRange.get("B3:D3").isShowAll());
    }

    @Test
    public void cancellingUnsavedChangesAsksFirstAndReturnsNothing() {
        Store.get().reset();
        String areas = ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(Arrays.asList(TemplateJobs.area("a1", "B3:D8", 0))));
        // Makes one edit, then cancels, and answers Yes to the confirmation this triggers.
        Host host = Host.run("{\"data\": {" + TemplateJobs.MODEL + "}, \"form\": \"emr_float_param\","
                + "\"params\": {\"KEY_MODEL_ID\": 1, \"arearanges\": \"" + areas + "\", \"areaSetting\": \"B3:D8\"},"
                + "\"steps\": [{\"set\": \"hide_no_perm\", \"value\": true, \"row\": 0, \"entry\": \"entryentity\"},"
                + "{\"click\": \"btn_cancel\"}, {\"answer\": \"Yes\"}]}");
        String all = host.getLines().toString();
        assertTrue(all, all.contains("检测到未保存的修改"));
        assertTrue(TemplateJobs.lines(host, "return").isEmpty());
        // Answering Yes closes the form exactly once without returning data, so the edit is
        // discarded.
        assertEquals(all, 1, TemplateJobs.lines(host, "close").size());
    }

    @Test
    public void withoutAnAreaParameterTheFirstAreaIsShown() {
        Store.get().reset();
        String areas = ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(Arrays.asList(
                TemplateJobs.area("a1", "B3:D8", 0, 2), TemplateJobs.area("a2", "F3:G4", 1))));
        // The areaSetting parameter is omitted here, unlike the other tests.
        Host host = Host.run("{\"data\": {" + TemplateJobs.MODEL + "}, \"form\": \"emr_float_param\","
                + "\"params\": {\"KEY_MODEL_ID\": 1, \"arearanges\": \"" + areas + "\"},"
                + "\"steps\": [{\"click\": \"btn_confirm\"}]}");
        assertTrue(host.getLines().toString(), TemplateJobs.lines(host, "exception").isEmpty());
        List<JSONObject> returned = TemplateJobs.lines(host, "return");
        assertEquals(1, returned.size());
        Map<String, FloatParameterSetting> byRange = ObjectSerialUtil.deSerializedBytes(returned.get(0).getString("data"));
        // Only the first area's ranges appear as keys, so nothing comes from the second area's
        // F3:G4.
        assertEquals(new java.util.HashSet<>(Arrays.asList("B3:D3", "B5:D5")), byRange.keySet());
    }
}
