/*
 * Checks the dimension control panel that shows dimension filters for a business model. With
 * business model 31, the panel must show entity and currency fields but no amount field. A member
 * picked in the member F7 must end up in the entity field as the member's name. Without a business
 * model, the panel builds no field at all.
 */
package kd.epm.emr.formplugin.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The dimension control panel shows one field per dimension field of the business model and takes members from the member F7. */
public class EmrDimControlPanelPluginTest {

    /** The dimension panel as the adjustment data log list opens it (model, business model, chosen members). */
    private static final String FORM = "emr_dimcontrol_form";

    /**
     * The pick runs from the entity field's click, through the member F7 tree and its add button,
     * to the sure button.
     */
    @Test
    public void membersPickedInTheF7AreShown() {
        // dimsvalue is JSON nested inside a JSON string, which is why the backslashes are doubled.
        // It preselects members 102 and 103 for entity, and isMultiSelect set to false keeps the
        // field to a single member.
        Host host = BaseData.run(BaseData.script("", FORM,
                "\"KEY_MODEL_ID\": 1, \"bizmodel\": 31, \"isMultiSelect\": \"false\", \"dimsvalue\": \"{\\\"entity\\\":[{\\\"id\\\":102},{\\\"id\\\":103}]}\"",
                "{\"click\": \"entity\"}, {\"node\": \"103\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Only the dimension fields of business model 31 get controls, so the output must show
        // entity and currency and must not show amount.
        assertTrue(out, out.contains("\"key\":\"entity\"") && out.contains("\"key\":\"currency\"") && !out.contains("\"key\":\"amount\""));
        assertTrue(out, out.contains("\"formId\":\"epbs_memberf7\""));
        // The field holds the display name of node 103, "Entity 02", not its id.
        assertEquals("Entity 02", host.getView().getModel().getValue("entity"));
    }

    @Test
    public void withoutABusinessModelThePanelHasNoField() {
        // The params carry only the model, and the script has no steps.
        Host host = BaseData.run(BaseData.script("", FORM, "\"KEY_MODEL_ID\": 1", ""));
        BaseData.assertNoException(host);
        // Each dimension field shows up as a TextEditElement, so the absence of any shows that no
        // field was built.
        assertFalse(BaseData.text(host.getLines()).contains("TextEditElement"));
    }
}
