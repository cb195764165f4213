/*
 * Opens the field float setting form with the parameters the area design page passes for the
 * Entity field of business model 31. It checks the initial control state, then confirms and
 * decodes the map the form leaves as its return data.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import standin.Host;

/** The field float setting of a relation field, opened as the area design page opens it, returns the field's scope on confirm. */
public class FieldFloatSettingTest {

    @Test
    public void confirmReturnsTheFieldAndItsScope() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateAreaTest.DATA + "}, \"form\": \"emr_fieldfloatsetting\","
                + "\"params\": {\"KEY_MODEL_ID\": 1, \"KEY_BIZMODEL_ID\": 31, \"islistmode\": false, \"isshowsingleorsum\": true,"
                + " \"isallowsetnull\": true, \"source_op\": \"dimsetting\", \"fieldbeannumber\": \"Entity\"}}");
        String text = host.getLines().toString();
        // a plain (not floating) single-value field: float items hidden, the conditions of a text field offered
        assertTrue(text, text.contains("\"keys\":[\"chkfloat\",\"floatstartpos\",\"metric\"],\"value\":false")
                && text.contains("\"key\":\"cond\",\"method\":\"setComboItems\"") && !text.contains("exception"));
        text = host.step("{\"click\": \"btn_confirm\"}").toString();
        assertTrue(text, text.contains("\"change\":\"close\",\"form\":\"emr_fieldfloatsetting\""));
        @SuppressWarnings("unchecked")
        Map<String, Object> ret = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) host.getView().getReturnData());
        assertEquals("Entity", ret.get("fieldbeannumber"));
        assertEquals(Boolean.FALSE, ret.get("ismetric"));
        assertFalse(((IScopeInfo) ret.get("fieldbeanscope")).isFloat());
    }
}
