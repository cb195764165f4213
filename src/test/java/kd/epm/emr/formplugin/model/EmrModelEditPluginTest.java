/*
 * Checks the model edit flow through BaseData runs and database queries. A model created from the
 * emr_model list and saved must get five emr_invchangetype rows and two epbs_dimension rows. A
 * second save of the same record, reopened by its pkId, must leave both counts unchanged. The
 * second test modifies row 1 on the list and then creates a new model. It then reads every
 * epbs_model view in the current session to check each view's status and loaded key.
 */
package kd.epm.emr.formplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Saving a new model gives it the preset investment change types (once) and the Process and Route dimensions. */
public class EmrModelEditPluginTest {

    @Test
    public void savingAModelInitialisesItOnce() {
        // a new model from the model list of the menu
        Host host = BaseData.run("{\"data\": {}, \"form\": \"emr_model\", \"steps\": [{\"select\": []}, {\"op\": \"new\"},"
                + "{\"set\": \"number\", \"value\": \"M9\"}, {\"set\": \"name\", \"value\": \"Model 9\"}, {\"op\": \"save\"}]}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"change\":\"return\""));
        // The new model is looked up by its number M9, so the counts below cover this model only
        // and ignore the base data.
        long modelId = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter[]{new QFilter("number", "=", "M9")}).getLong("id");
        assertEquals(5, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", modelId)}).size());
        assertEquals(2, QueryServiceHelper.query("epbs_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId)}).size());

        // Saving the model again adds no second set of change types, nor a second Process and Route.
        Host again = Host.run("{\"form\": \"epbs_model\", \"params\": {\"pkId\": " + modelId + "}, \"steps\": [{\"op\": \"save\"}]}");
        BaseData.assertNoException(again);
        assertEquals(5, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", modelId)}).size());
        assertEquals(2, QueryServiceHelper.query("epbs_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId)}).size());
    }

    /** The model list's modify opens the selected model on its edit page (its row loaded), new an empty one. */
    @Test
    public void theListOpensTheSelectedModelAndANewOneOnTheEditPage() {
        // Selects row 1 and modifies it, then runs new on emr_model. Each of these must leave an
        // epbs_model view open in the session.
        Host host = BaseData.run(BaseData.script("", "emr_model", "", "{\"select\": [1]}, {\"op\": \"modify\"}, {\"op\": \"new\", \"form\": \"emr_model\"}"));
        BaseData.assertNoException(host);
        java.util.List<String> numbers = new java.util.ArrayList<>();
        // For every open epbs_model view, in session order, this collects the status, the primary
        // key and, for key 1 only, the number.
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if ("epbs_model".equals(v.getEntityId())) {
                numbers.add(v.getFormShowParameter().getStatus() + " " + v.getModel().getDataEntity().getPkValue()
                        + (v.getModel().getDataEntity().getPkValue().equals(1L) ? " " + v.getModel().getValue("number") : ""));
            }
        }
        // The modified view is in EDIT with model 1 and number M1. The new view is in ADDNEW with
        // key 0, because nothing has been saved yet.
        assertEquals(java.util.Arrays.asList("EDIT 1 M1", "ADDNEW 0"), numbers);
    }
}
