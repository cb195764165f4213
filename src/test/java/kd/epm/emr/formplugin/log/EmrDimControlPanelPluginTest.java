package kd.epm.emr.formplugin.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J19: the dimension control panel shows one field per dimension field of the business model and takes members from the member F7. */
public class EmrDimControlPanelPluginTest {

    private static final String FORM = "kd.epm.emr.formplugin.log.EmrDimControlPanelPlugin";

    @Test
    public void membersPickedInTheF7AreShown() {
        Host host = BaseData.run(BaseData.script("", FORM,
                "\"model\": 1, \"bizmodel\": 31, \"dimsvalue\": \"{\\\"entity\\\":[{\\\"id\\\":102},{\\\"id\\\":103}]}\"",
                "{\"click\": \"entity\"}, {\"node\": \"103\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"key\":\"entity\"") && out.contains("\"key\":\"currency\"") && !out.contains("\"key\":\"amount\""));
        assertTrue(out, out.contains("\"formId\":\"epbs_memberf7\""));
        assertEquals("Entity 02", host.getView().getModel().getValue("entity"));
    }

    @Test
    public void withoutABusinessModelThePanelHasNoField() {
        Host host = BaseData.run(BaseData.script("", FORM, "\"model\": 1", ""));
        BaseData.assertNoException(host);
        assertFalse(BaseData.text(host.getLines()).contains("TextEditElement"));
    }
}
