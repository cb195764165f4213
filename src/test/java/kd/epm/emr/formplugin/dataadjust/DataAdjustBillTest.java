/*
 * Tests the data-adjust bill forms on the shared fixture: model 1, business model 31, schemes 701
 * and 702, and bill 801. Each test resets the store through run, opens one form with model,
 * bizmodel or pkId params and a list of steps, and then checks the emitted lines and the rows read
 * back by QueryServiceHelper. The bill starts in status A, submit moves it to B and audit to C.
 * Audit and delete each refuse a bill in any other status.
 */
package kd.epm.emr.formplugin.dataadjust;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.BILLS;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.SCHEMES;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/** Data-adjust bills: the bill list, a bill with its before/after totals, its owner and the route form. */
public class DataAdjustBillTest {
    /**
     * Each fragment is a bare "entity":[...] pair, so a comma join gives one valid data object
     * once script wraps it in braces.
     */
    private static final String DATA = MODEL + "," + SCHEMES + "," + BILLS;

    @Test
    public void theBillListShowsTheBillsOfTheBusinessModel() {
        Host host = run(script(DATA, "emr_dataadjustbilllist", "\"model\": 1, \"bizmodel\": 31",
                "{\"select\": [801], \"on\": \"billlistap\"}"));
        assertNoException(host);
        // "[[" followed by the bill number means the number is the first cell of the first list
        // row.
        assertTrue(text(host.getLines()), text(host.getLines()).contains("[[\"DA202401010001\""));
    }

    @Test
    public void theListAuditsASelectedBillOnlyOnceItIsSubmitted() {
        String bar = "{\"item\": \"bar_%s\", \"on\": \"toolbarap\", \"form\": \"emr_dataadjustlist\"}";
        // The steps set the model, focus business model node 31, switch to the bill tab, select
        // bill 801 in the embedded bill list form, and then audit. Toolbar clicks target
        // emr_dataadjustlist while the selection targets emr_dataadjustbilllist, so each step
        // names its own form.
        Host host = run(script(DATA, "emr_dataadjustlist", "\"model\": 1", "{\"set\": \"model\", \"value\": 1}, {\"node\": \"31\", \"on\": \"treeviewap\"},"
                + " {\"tab\": \"billtab\", \"on\": \"tabap\"}, {\"select\": [801], \"on\": \"billlistap\", \"form\": \"emr_dataadjustbilllist\"}, "
                + String.format(bar, "audit")));
        // BILLS stores bill 801 with billstatus A, so the first audit is refused.
        assertTrue(text(host.getLines()), text(host.getLines()).contains("audit of bill 801 needs status B, not A"));
        host.step(String.format(bar, "submit"));
        // The list's submit runs on the same selected bill and writes status B.
        assertEquals("B", QueryServiceHelper.queryOne("emr_datadbill", "billstatus", new QFilter("id", "=", 801L).toArray()).getString("billstatus"));
        host.step(String.format(bar, "audit"));
        assertEquals("C", QueryServiceHelper.queryOne("emr_datadbill", "billstatus", new QFilter("id", "=", 801L).toArray()).getString("billstatus"));
        // an audited bill is not deleted
        host.step("{\"select\": [801], \"on\": \"billlistap\", \"form\": \"emr_dataadjustbilllist\"}");
        host.step(String.format(bar, "del"));
        // The delete is refused because the bill is now in status C.
        assertTrue(text(host.getLines()), text(host.getLines()).contains("delete of bill 801 needs status A, not C"));
        assertNoException(host);
    }

    @Test
    public void aBillTotalsItsRowsBeforeAndAfterAndSavesItsOwner() {
        // The owner click opens the owner dialog. The entry row 0 member is set to 103, btnok
        // confirms it, and the save op stores the bill and its owner.
        Host host = run(script(DATA, "emr_datadbill", "\"model\": 1, \"bizmodel\": 31, \"pkId\": 801",
                "{\"click\": \"ownerentry_text\", \"form\": \"emr_datadbill\"},"
                        + "{\"set\": \"member\", \"value\": 103, \"entry\": \"entryentity\", \"row\": 0},"
                        + "{\"click\": \"btnok\"},"
                        + "{\"op\": \"save\", \"form\": \"emr_datadbill\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        // The before total comes from row 821 (mark empty, amount 100) and the after total from
        // row 822 (mark "2", amount 120).
        assertTrue(all, all.contains("\"field\":\"adjbeforecount\",\"value\":100"));
        assertTrue(all, all.contains("\"field\":\"adjaftercount\",\"value\":120"));
        // diffcount is after minus before: 120 - 100 = 20.
        assertTrue(all, all.contains("\"field\":\"diffcount\",\"value\":20"));
        // The owner text joins the dimension name with the name of member 103.
        assertTrue(all, all.contains("\"field\":\"ownerentry_text\",\"value\":\"Entity: Entity 02\""));
        DynamicObject owner = QueryServiceHelper.queryOne("emr_dataadjbillowner", "member", new QFilter("bill", "=", 801L).toArray());
        // Owner row 811 started with member 102, so 103 proves the dialog choice was saved.
        assertEquals(103L, owner.getLong("member"));
        // the bill's own submit moves it to B and locks its data pages
        host.step("{\"op\": \"submit\", \"form\": \"emr_datadbill\"}");
        assertEquals("B", QueryServiceHelper.queryOne("emr_datadbill", "billstatus", new QFilter("id", "=", 801L).toArray()).getString("billstatus"));
        // Locking shows up as a disable message for the entryentity key with value false.
        assertTrue(text(host.getLines()), text(host.getLines()).contains("\"keys\":[\"entryentity\"],\"value\":false"));
    }

    @Test
    public void theRouteFormAsksForTheModelBeforeClearingItsCache() {
        // Only MODEL is loaded. The first clearcache runs before any model is chosen, and the
        // second runs after model 1 and business model 31 are set.
        Host host = run(script(MODEL, "emr_dataadjroute", "",
                "{\"click\": \"clearcache\"}, {\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"click\": \"clearcache\"}"));
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"kind\":\"tip\",\"text\":\"请先选择体系。\""));
        // The tip comes from the first click and the success from the second, so the log holds
        // both.
        assertTrue(all, all.contains("\"kind\":\"success\""));
    }
}
