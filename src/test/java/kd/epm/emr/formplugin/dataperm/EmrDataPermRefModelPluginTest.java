/*
 * Opens the referenced-model permission page for business model 31 with field 52 already marked
 * hidden in refmodel_field_value, and checks the field rows it fills.
 */
package kd.epm.emr.formplugin.dataperm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The referencing model's fields are listed with their visibility, the fields hidden before shown as hidden. */
public class EmrDataPermRefModelPluginTest {

    @Test
    public void hiddenFieldsAreReturned() {
        Host host = BaseData.run(BaseData.script("",
                "emr_dataperm_refmodel", "\"KEY_MODEL_ID\": 1, \"refModelId\": 31, \"refmodel_field_value\": \"{\\\"52\\\":\\\"currency\\\"}\"", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Row 0 lists the entity field, and row 1 carries the hidden mark 0 that the passed map
        // sets.
        assertTrue(out, out.contains("\"field\":\"field_number\",\"row\":0,\"value\":\"entity\""));
        assertTrue(out, out.contains("\"field\":\"field_visiableperm\",\"row\":1,\"value\":\"0\""));
    }
}
