/*
 * Drives the business domain form of model 1 in add mode and in edit mode of domain D1. The tests
 * check each step's messages and what is stored.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The business domain form refuses a save without number, then stores a new domain; an edit updates D1. */
public class EmrBizModelDomainFormPluginTest {

    private static final String FORM = "emr_bizmodeldomain";

    @Test
    public void addRefusesMissingNumberThenSaves() {
        // Steps are: set name, save, set number, save.
        Host host = BaseData.run(BaseData.script("", FORM, "\"modelId\": 1, \"appId\": \"emr\"",
                "{\"set\": \"name\", \"value\": \"Sales\"}, {\"op\": \"save\"},"
                        + "{\"set\": \"number\", \"value\": \"D2\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        // Splitting on the step marker puts the output of step k in steps[k], so index 2 is the
        // first save and index 4 the second.
        String[] steps = BaseData.text(host.getLines()).split("\"change\":\"step\"");
        assertTrue(steps[2], steps[2].contains("\"kind\":\"error\"") && !steps[2].contains("\"change\":\"store\""));
        assertTrue(steps[4], steps[4].contains("\"kind\":\"success\"") && steps[4].contains("\"change\":\"return\""));
        // The id of the saved domain is read from the pkId custom parameter.
        Object id = host.getView().getFormShowParameter().getCustomParam("pkId");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "emr_businessdomain");
        assertEquals("D2", stored.getString("number"));
        assertEquals("Sales", stored.getString("name"));
    }

    @Test
    public void editUpdatesStoredDomain() {
        // pkId 21 opens the stored domain D1.
        Host host = BaseData.run(BaseData.script("", FORM, "\"modelId\": 1, \"appId\": \"emr\", \"pkId\": 21",
                "{\"set\": \"name\", \"value\": \"Domain one\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        // Editing only the name leaves the number D1 in place.
        assertEquals("D1", host.getView().getModel().getValue("number"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(21L, "emr_businessdomain");
        assertEquals("Domain one", stored.getString("name"));
        assertEquals("D1", stored.getString("number"));
    }
}
