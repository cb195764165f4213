/*
 * Drives the data-adjust pages end to end through scripted steps and checks both the messages a
 * Host prints and the rows left in the store. Each test builds a script from the shared model and
 * scheme data, opens one list form with model 1, and plays its steps in order; later steps reach
 * forms that earlier steps opened. `host.step` continues the same session, so a test can change
 * the store between steps and then act again on a page that is still open. Results are read two
 * ways: from the joined output text, for messages and rendered rows, and from
 * `QueryServiceHelper`, for what was saved.
 */
package kd.epm.emr.formplugin.dataadjust;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.CONTROL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.SCHEMES;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/** Data-adjust schemes and editing: input pages, scheme list, control setting, scheme edit and the adjust list. */
public class DataAdjustSchemeAndEditTest {
    /**
     * Form id of the scheme list, used both as the form that opens and as the target of the steps
     * sent to it.
     */
    private static final String LIST = "emr_dataschemelist";

    /**
     * Steps that reach an empty input row: set model 1 on the input list, focus business model
     * node 31, open the edit page and add an entry. The fragment has no surrounding brackets, so
     * callers join it to other fragments with a comma.
     */
    private static String openInput() {
        return "{\"set\": \"model\", \"value\": 1, \"form\": \"emr_datainputlist\"}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                + "{\"item\": \"bar_edit\", \"on\": \"toolbarap\", \"form\": \"emr_datainputlist\"},"
                + "{\"item\": \"addentry\", \"on\": \"advcontoolbarap\", \"form\": \"emr_dataeditcontent\"}";
    }

    /**
     * Fills row 0 of the edit page's entry and saves the add-input form. For row("E02", "FY2025",
     * "M02", 300) the three dimension values are set as quoted strings, the amount as the bare
     * number 300, and a `bar_save` click ends the fragment. Every set step carries its own
     * trailing comma, so the fragment ends without one.
     */
    private static String row(String entity, String year, String period, int amount) {
        // The first placeholder takes the field key and the second takes a value that is already
        // JSON, which is why the callers add quotes around strings themselves.
        String set = "{\"set\": \"%s\", \"value\": %s, \"entry\": \"entryentity\", \"row\": 0, \"form\": \"emr_dataeditcontent\"},";
        return String.format(set, "f7value_entity", "\"" + entity + "\"") + String.format(set, "f7value_year", "\"" + year + "\"")
                + String.format(set, "f7value_period", "\"" + period + "\"") + String.format(set, "ctrl_field_amount", amount)
                + "{\"item\": \"bar_save\", \"on\": \"toolbarapedit\", \"form\": \"emr_data_addinput\"}";
    }

    @Test
    public void dataInputSavesANewRowOfTheBusinessModel() {
        Host host = run(script(MODEL + "," + SCHEMES, "emr_datainputlist", "\"model\": 1", openInput() + "," + row("E02", "FY2025", "M02", 300)));
        assertNoException(host);
        assertTrue(text(host.getLines()), text(host.getLines()).contains("保存成功"));
        // The row is looked up by entity and year only, which is enough because the seeded data
        // has no other E02 row in FY2025.
        DynamicObject saved = QueryServiceHelper.queryOne("emr_bm1data", "amount",
                new QFilter("entity", "=", "E02").and("year", "=", "FY2025").toArray());
        // `compareTo` is used rather than `equals` because `BigDecimal.equals` also compares
        // scale, and a stored 300.00 would not equal 300.
        assertEquals(0, new BigDecimal("300").compareTo(saved.getBigDecimal("amount")));
    }

    @Test
    public void aRowRepeatingAStoredUniqueKeyIsRefused() {
        // E01/FY2024/M01 is already a stored row, so the save collides with it, and the refusal
        // names the key as entity|year|period joined by bars.
        Host host = run(script(MODEL + "," + SCHEMES, "emr_datainputlist", "\"model\": 1", openInput() + "," + row("E01", "FY2024", "M01", 5)));
        assertTrue(text(host.getLines()), text(host.getLines()).contains("唯一键为“E01|FY2024|M01”"));
        // The store still holds only its two seeded rows, which shows that the refused save
        // inserted nothing.
        assertEquals(2, QueryServiceHelper.query("emr_bm1data", "id", null).size());
    }

    @Test
    public void aRowRefusedForALockIsSavedOnceTheLockIsGone() {
        // The lock row is given its own id, 731, so it can be removed by that id later. The
        // refusal message below names E02/FY2025/M02, which is the row being saved.
        String lock = "\"emr_datalock\":[{\"id\":731,\"model\":1,\"bizmodel\":21,\"year\":203,\"period\":303,\"entity\":103,\"locktype\":1}]";
        Host host = run(script(MODEL + "," + SCHEMES + "," + lock, "emr_datainputlist", "\"model\": 1", openInput() + "," + row("E02", "FY2025", "M02", 300)));
        assertTrue(text(host.getLines()), text(host.getLines()).contains("E02/FY2025/M02"));
        // The lock is deleted straight from the store, not through a page, so the retry below
        // changes nothing but the lock.
        standin.Store.get().delete("emr_datalock", new QFilter("id", "=", 731L));
        // The add-input page is still open with the row filled in from the first attempt, so a
        // second save click is enough to retry it.
        host.step("{\"item\": \"bar_save\", \"on\": \"toolbarapedit\", \"form\": \"emr_data_addinput\"}");
        assertNoException(host);
        DynamicObject saved = QueryServiceHelper.queryOne("emr_bm1data", "amount",
                new QFilter("entity", "=", "E02").and("year", "=", "FY2025").toArray());
        assertNotNull(text(host.getLines()), saved);
        assertEquals(0, new BigDecimal("300").compareTo(saved.getBigDecimal("amount")));
    }

    @Test
    public void theInputSchemeFixesTheEntityOfNewRows() {
        // `CONTROL` adds the data control setting; with it, the input scheme sets the entity of a
        // new entry, which `openInput` then adds.
        Host host = run(script(MODEL + "," + SCHEMES + "," + CONTROL, "emr_datainputlist", "\"model\": 1", openInput()));
        assertNoException(host);
        DynamicObject newRow = null;
        // All open views are scanned, and the last edit-content view that has an entry wins, since
        // the test cannot reach that view through the Host.
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if ("emr_dataeditcontent".equals(v.getFormShowParameter().getFormId()) && !v.getModel().getEntryEntity("entryentity").isEmpty()) {
                newRow = v.getModel().getEntryEntity("entryentity").get(0);
            }
        }
        assertNotNull(newRow);
        assertEquals("E02", newRow.getString("f7value_entity"));
        // The control field shows the entity's number and name together, while the F7 value holds
        // only the number.
        assertEquals("E02 Entity 02", newRow.getString("ctrl_field_entity"));
    }

    @Test
    public void aSchemeNeedsTheDataControlSettingFirst() {
        // Steps run in this order: an add attempt with no control setting, the control setting
        // opened, field 51 chosen and saved, a second add, and the new scheme filled and saved.
        Host host = run(script(MODEL + "," + SCHEMES, LIST, "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1, \"form\": \"" + LIST + "\"}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                        + "{\"item\": \"bar_add\", \"on\": \"toolbarap\", \"form\": \"" + LIST + "\"},"
                        + "{\"item\": \"bar_datacontrol\", \"on\": \"toolbarap\", \"form\": \"" + LIST + "\"},"
                        + "{\"set\": \"controldimfield\", \"value\": 51, \"form\": \"emr_dataschemecontrol\"},"
                        + "{\"op\": \"save\", \"form\": \"emr_dataschemecontrol\"},"
                        + "{\"item\": \"bar_add\", \"on\": \"toolbarap\", \"form\": \"" + LIST + "\"},"
                        + "{\"set\": \"number\", \"value\": \"S9\", \"form\": \"emr_dataadjustscheme\"}, {\"set\": \"name\", \"value\": \"Scheme nine\", \"form\": \"emr_dataadjustscheme\"},"
                        + "{\"op\": \"save\", \"form\": \"emr_dataadjustscheme\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        // The list first shows the seeded scheme S1, with "2" in its third column.
        assertTrue(all, all.contains("[[\"S1\",\"Adjust scheme\",\"2\""));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of times the message occurs. One occurrence means only the first add was
        // refused.
        assertEquals(1, all.split("新增方案前请先设置数据控制。", -1).length - 1);
        // The control setting's own save appears in the output, which is what lets the second add
        // go ahead.
        assertTrue(all, all.contains("\"entity\":\"emr_dataschemecontrol\""));
        // the add button runs the list's "new": it opens a new scheme of the focused business model, which saves whole: an enabled adjust scheme, dated
        DynamicObject saved = QueryServiceHelper.queryOne("emr_dataadjustscheme", "bizmodel,schememodel,enable,createtime", new QFilter("number", "=", "S9").toArray());
        // Business model 31 comes from the tree node the list focused.
        assertEquals(31L, saved.getLong("bizmodel"));
        assertEquals("2", saved.getString("schememodel"));
        assertEquals("1", saved.getString("enable"));
        assertNotNull(saved.get("createtime"));
        // The output is cut to the single line of the scheme's insert record, so the two checks
        // below look at that insert alone and not at any other line that mentions the same fields.
        String insert = all.substring(all.indexOf("\"op\":\"insert\",\"entity\":\"emr_dataadjustscheme\""));
        insert = insert.substring(0, insert.indexOf('\n'));
        assertTrue(insert, insert.contains("\"schememodel\":\"2\"") && insert.contains("\"enable\":\"1\""));
        // closed after its save, the scheme the list opened shows in the list
        all = text(host.step("{\"op\": \"close\", \"form\": \"emr_dataadjustscheme\"}"));
        assertTrue(all, all.contains("\"key\":\"billlistap\",\"rows\"") && all.contains("\"S9\",\"Scheme nine\""));
        // with a scheme of the business model, the data control setting opens again with its field and save locked
        all = text(host.step("{\"item\": \"bar_datacontrol\", \"on\": \"toolbarap\", \"form\": \"" + LIST + "\"}"));
        // The control page opens in EDIT status with `controldimfield` and `btn_save` both set to
        // false, because a scheme of this business model now exists.
        assertTrue(all, all.contains("\"status\":\"EDIT\"") && all.contains("\"keys\":[\"controldimfield\",\"btn_save\"],\"value\":false"));
        // the list shows it under its domain (the domain of its business model)
        all = text(host.step("{\"node\": \"21\", \"on\": \"treeviewap\", \"form\": \"" + LIST + "\"}"));
        assertTrue(all, all.contains("\"S9\",\"Scheme nine\""));
    }

    @Test
    public void aSchemesNumberLinkOpensIt() {
        // The link on the number in row 0 of the list opens that scheme; row 0 is S1.
        Host host = run(script(MODEL + "," + SCHEMES + "," + CONTROL, LIST, "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1, \"form\": \"" + LIST + "\"}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                        + "{\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\", \"form\": \"" + LIST + "\"}"));
        assertNoException(host);
        // The page the link opened becomes the Host's active view, which is why its model can be
        // read directly.
        assertEquals("S1", host.getActiveView().getModel().getValue("number"));
        assertEquals("emr_dataadjustscheme", host.getActiveView().getEntityId());
    }

    @Test
    public void editingASchemeSavesIt() {
        // The scheme page is opened straight away by primary key 702, with no list in between, and
        // its steps name no form because there is only one page.
        Host host = run(script(MODEL + "," + SCHEMES + "," + CONTROL, "emr_dataadjustscheme", "\"pkId\": 702",
                "{\"set\": \"name\", \"value\": \"Input scheme E02\"}, {\"op\": \"save\"}"));
        assertNoException(host);
        assertEquals("Input scheme E02", QueryServiceHelper.queryOne("emr_dataadjustscheme", "name",
                new QFilter("id", "=", 702L).toArray()).getString("name"));
    }

    @Test
    public void theFilterPageNarrowsTheAdjustList() {
        // Focusing the business model in the adjust list also opens a filter page, which the loop
        // below finds among the session's views.
        Host host = run(script(MODEL + "," + SCHEMES, "emr_dataadjustlist", "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1, \"form\": \"emr_dataadjustlist\"}, {\"node\": \"31\", \"on\": \"treeviewap\"}"));
        IFormView filter = null;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if ("emr_datainputadjustfilter".equals(v.getFormShowParameter().getFormId())) {
                filter = v;
            }
        }
        // The whole output is used as the failure message, so a missing filter page shows what was
        // opened instead.
        assertNotNull(text(host.getLines()), filter);
        // the list shows the one stored row of E02 (the serial number, then entity, year, period, amount)
        String all = text(host.step("{\"filter\": {\"entity.number\": \"E02\"}, \"on\": \"datafiltercontainerap\", \"form\": \"emr_datainputadjustfilter\"}"));
        assertNoException(host);
        // The row reads as serial "1", then E02, FY2024, M01, and the amount 250 as a number; the
        // closing brackets show it is the last and only row.
        assertTrue(all, all.contains("\"1\",\"E02\",\"FY2024\",\"M01\",250]]"));
    }

    @Test
    public void theAdjustListOpensANewBillOnlyWithAnAdjustScheme() {
        // The same steps run against two data sets, so only the presence of schemes differs
        // between the two runs.
        String steps = "{\"set\": \"model\", \"value\": 1, \"form\": \"emr_dataadjustlist\"}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                + "{\"item\": \"bar_adjust\", \"on\": \"toolbarap\", \"form\": \"emr_dataadjustlist\"}";
        // With `MODEL` alone there is no scheme, so `bar_adjust` only reports that no scheme is
        // available.
        Host none = run(script(MODEL, "emr_dataadjustlist", "\"model\": 1", steps));
        assertTrue(text(none.getLines()).contains("没有可用的方案"));
        Host host = run(script(MODEL + "," + SCHEMES, "emr_dataadjustlist", "\"model\": 1", steps));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"formId\":\"emr_datadbill\""));
        // The new bill receives scheme 701 as its `scheme` field.
        assertTrue(all, all.contains("\"field\":\"scheme\",\"value\":701"));
        assertFalse(all, all.contains("没有可用的方案"));
    }
}
