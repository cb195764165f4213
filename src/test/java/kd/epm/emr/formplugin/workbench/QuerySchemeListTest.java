/*
 * Loads one model, business model 40 and four saved filter schemes into Store, then opens the
 * workbench query scheme page for catalog 11 and drives it with a label click, a refresh and a
 * hyperlink. The entry rows are read straight from the view's model. They must hold only user 1's
 * schemes, each with the business model name taken from its filters. Opening a scheme through its
 * link must make that scheme the form's default.
 */
package kd.epm.emr.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import standin.Host;
import standin.Store;

/** The workbench's query scheme list (the user's data query and ad-hoc analysis schemes), run through the host stand-in. */
public class QuerySchemeListTest {

    /**
     * The scheme text is JSON nested three deep, hence the layers of escapes; %s is the filter key
     * (bizmodel or bizmodelex) and id 40 points at the Ledger business model.
     */
    static final String SCHEME = "{\\\"custfilters\\\": \\\"{\\\\\\\"model_id\\\\\\\": \\\\\\\"1\\\\\\\", \\\\\\\"%s\\\\\\\": {\\\\\\\"id\\\\\\\": \\\\\\\"40\\\\\\\"}}\\\"}";

    static final String DATA = "\"data\": {"
            + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"emr_bizmodel\": [{\"id\": 40, \"number\": \"GL\", \"name\": \"Ledger\", \"model\": 1}],"
            + "\"emr_workbench_catalog\": [{\"id\": 11, \"model\": 1, \"number\": \"FIN\", \"name\": \"Finance\", \"parent\": 0, \"displaytype\": \",3,\"}],"
            + "\"bos_filterscheme\": ["
            + "  {\"id\": 31, \"formid\": \"emr_dataqueryanalytics\", \"user\": 1, \"schemename\": \"Ledger by org\", \"scheme\": \"" + String.format(SCHEME, "bizmodel") + "\", \"isdefault\": true},"
            + "  {\"id\": 32, \"formid\": \"emr_dataqueryanalytics\", \"user\": 1, \"schemename\": \"Ledger by year\", \"scheme\": \"\", \"isdefault\": false},"
            + "  {\"id\": 33, \"formid\": \"emr_adanalyticsquery\", \"user\": 1, \"schemename\": \"Pivot\", \"scheme\": \"" + String.format(SCHEME, "bizmodelex") + "\", \"isdefault\": false},"
            + "  {\"id\": 34, \"formid\": \"emr_adanalyticsquery\", \"user\": 2, \"schemename\": \"Someone else's\", \"scheme\": \"\"}]}";

    @Test
    public void listsTheUsersSchemesAndOpensOne() {
        // Store keeps rows between tests, so it is cleared before this run loads DATA.
        Store.get().reset();
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_queryscheme\", \"params\": {\"workbenchCatelogId\": 11}, \"steps\": ["
                + "{\"click\": \"labdataquery\"},"
                + "{\"item\": \"btn_refresh\", \"on\": \"toolbarap\", \"form\": \"emr_workbench_queryscheme\"},"
                + "{\"hyperlink\": \"schemename\", \"row\": 1, \"on\": \"entryentity\", \"form\": \"emr_workbench_queryscheme\"}]}");
        String out = WorkbenchHomeTest.all(h);
        assertEquals("", WorkbenchHomeTest.failures(h.getLines()));
        DynamicObject head = h.getView().getModel().getDataEntity(true);
        List<DynamicObject> rows = head.getDynamicObjectCollection("entryentity");
        // Schemes 31, 32 and 33 of user 1 are listed; scheme 34 has user 2 and is left out.
        assertEquals(3, rows.size());
        assertEquals("Ledger", rows.get(0).getString("bizmodel"));
        // Scheme 32 has an empty scheme string, so no business model can be read from it and the
        // column stays blank.
        assertEquals("", rows.get(1).getString("bizmodel"));
        assertEquals("Pivot", rows.get(2).getString("schemename"));
        // Scheme 33 keeps its model under bizmodelex, yet the same id 40 still resolves to Ledger.
        assertEquals("Ledger", rows.get(2).getString("bizmodel"));
        assertFalse(out, out.contains("Someone else"));
        // the label opens a blank data query; the link opens scheme 32, which becomes the default
        assertTrue(out, out.contains("\"formId\":\"emr_dataqueryanalytics\""));
        // Row 1 of the zero-based list is scheme 32, so the hyperlink makes it the default in
        // place of scheme 31, which DATA marked as default.
        assertEquals("32", FilterSchemeHelper.getDefaultScheme("emr_dataqueryanalytics").getId());
        assertTrue(out, out.contains("forminput"));
    }
}
