/*
 * Drives the adjust list and its catalog page through scripted JSON steps on a Host, then checks
 * the page's text output and the emr_adjustcatalog_new records it saved. Each test builds its own
 * Host with AdjustData.list, or with AdjustData.run plus extra catalog rows spliced into the
 * PERIOD fixture. Steps then select tree nodes, click buttons and set fields in order, because
 * each step acts on what the previous one selected. Assertions pass the whole output text as their
 * message, so a failure shows what the page printed.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The list's catalog page saves a new catalog under the root, keeping the root's dimensions; an empty number is refused; move up reorders; a second move in a row lands on the first one's orders. */
public class EmrAdjustCatalogListPluginTest {
    /**
     * Begins with a comma so it can end any step object's key list; it routes that step to the
     * catalog page form instead of the list.
     */
    private static final String PAGE = ", \"form\": \"emr_adjustcataloglist_new\"";

    @Test
    public void aNewCatalogIsSavedUnderTheRoot() {
        // The first save runs before number is set, so the output must hold the empty-number
        // message as well as the later success message, and both are checked on the same text.
        Host host = AdjustData.list("", "{\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}, {\"click\": \"addsub\"" + PAGE + "},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}, {\"set\": \"number\", \"value\": \"C01\"" + PAGE + "},"
                + " {\"set\": \"name\", \"value\": {\"zh_CN\": \"Catalog 1\"}" + PAGE + "}, {\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编码不能为空。"));
        assertTrue(out, out.contains("保存成功。"));
        // Sorted by number, the new C01 comes first of the two catalogs of business model 31; its
        // dimset count of 2 is the root's dimensions carried over.
        DynamicObject[] all = BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,parent,dimset", new QFilter[]{new QFilter("bizmodel", "=", 31L)}, "number");
        assertEquals(2, all.length);
        assertEquals("C01", all[0].getString("number"));
        assertEquals(2, all[0].getDynamicObjectCollection("dimset").size());
    }

    @Test
    public void moveUpShowsTheSwappedSiblingOrder() {
        // Splices C1 (order 1) and C2 (order 2) under root 7500 at the head of the fixture's
        // catalog array, then opens the catalog page from the list toolbar.
        Host host = AdjustData.run(AdjustData.PERIOD.replace("\"emr_adjustcatalog_new\": [", "\"emr_adjustcatalog_new\": ["
                        + "{\"id\": 7520, \"model\": 1, \"bizmodel\": 31, \"number\": \"C1\", \"name\": \"One\", \"parent\": 7500, \"order\": 1},"
                        + "{\"id\": 7521, \"model\": 1, \"bizmodel\": 31, \"number\": \"C2\", \"name\": \"Two\", \"parent\": 7500, \"order\": 2},"),
                "emr_adjust_list", "", AdjustData.FILTER + ", {\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}");
        host.step("{\"node\": \"7521\", \"on\": \"treeview_catalog\"" + PAGE + "}");
        // The step result holds the rebuilt tree text, so the check reads the order of names from
        // it.
        String moved = host.step("{\"click\": \"move_up\"" + PAGE + "}").toString();
        BaseData.assertNoException(host);
        // C2 now stands before C1, though its number sorts after
        assertTrue(moved, moved.contains("移动成功。") && moved.contains("C1 One") && moved.indexOf("C2 Two") < moved.indexOf("C1 One"));
    }

    @Test
    public void twoMovesDownInARowStoreTheLastPlace() {
        Host host = AdjustData.run(AdjustData.PERIOD.replace("\"emr_adjustcatalog_new\": [", "\"emr_adjustcatalog_new\": ["
                        + "{\"id\": 7520, \"model\": 1, \"bizmodel\": 31, \"number\": \"C1\", \"name\": \"One\", \"parent\": 7500, \"order\": 1},"
                        + "{\"id\": 7521, \"model\": 1, \"bizmodel\": 31, \"number\": \"C2\", \"name\": \"Two\", \"parent\": 7500, \"order\": 2},"
                        + "{\"id\": 7522, \"model\": 1, \"bizmodel\": 31, \"number\": \"C3\", \"name\": \"Three\", \"parent\": 7500, \"order\": 3},"),
                "emr_adjust_list", "", AdjustData.FILTER + ", {\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}");
        // C1 is clicked again before each move so both moves act on it: starting from C1=1, C2=2,
        // C3=3, two moves down should leave C2, C3, C1 with C1 at order 3.
        for (int i = 0; i < 2; i++) {
            host.step("{\"node\": \"7520\", \"on\": \"treeview_catalog\"" + PAGE + "}");
            host.step("{\"click\": \"move_down\"" + PAGE + "}");
        }
        BaseData.assertNoException(host);
        // Loaded by order, so the joined numbers show the stored sequence rather than the number
        // sort.
        DynamicObject[] all = BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,order", new QFilter[]{new QFilter("parent", "=", 7500L)}, "order");
        assertEquals("C2 C3 C1", all[0].getString("number") + " " + all[1].getString("number") + " " + all[2].getString("number"));
        assertEquals(3, all[2].getInt("order"));
    }

    @Test
    public void afterAddChildAnotherNodeClickedIsSavedInPlace() {
        Host host = twoCatalogsWithC1Clicked();
        // addsub starts a new child; clicking C2 afterwards must switch the form back to C2, so
        // the save renames it and three catalogs remain, not four.
        host.step("{\"click\": \"addsub\"" + PAGE + "}");
        host.step("{\"node\": \"7521\", \"on\": \"treeview_catalog\"" + PAGE + "}");
        host.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"Two renamed\"}" + PAGE + "}");
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}");
        BaseData.assertNoException(host);
        DynamicObject[] all = BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,name", new QFilter[]{new QFilter("bizmodel", "=", 31L)}, "number");
        assertEquals(3, all.length);
        assertEquals("C2 Two renamed", all[1].getString("number") + " " + all[1].getString("name"));
    }

    @Test
    public void aRenamedCatalogKeepsItsPlaceAmongItsSiblings() {
        Host host = twoCatalogsWithC1Clicked();
        host.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"One renamed\"}" + PAGE + "}");
        String saved = host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}").toString();
        BaseData.assertNoException(host);
        // the rebuilt tree still shows C1 first, and its stored order is unchanged
        assertTrue(saved, saved.contains("保存成功。") && saved.contains("C2 Two") && saved.indexOf("C1 One renamed") < saved.indexOf("C2 Two"));
        // Sorted by number, all[0] is C1; its order must still be 1 after the rename.
        DynamicObject[] all = BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,order", new QFilter[]{new QFilter("parent", "=", 7500L)}, "number");
        assertEquals(1, all[0].getInt("order"));
    }

    @Test
    public void theRootsLayoutIsSaved() {
        // Clicks root 7500, selects entry row 1 of spreadentryentity and clicks tocomdim before
        // saving, so one of the root's two dimset rows must come back with iscommonview set.
        Host host = AdjustData.list("", "{\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}, {\"node\": \"7500\", \"on\": \"treeview_catalog\"" + PAGE + "},"
                + " {\"select\": [1], \"on\": \"spreadentryentity\"" + PAGE + "}, {\"click\": \"tocomdim\"" + PAGE + "},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("保存成功。"));
        DynamicObject root = BusinessDataServiceHelper.loadSingle(7500L, "emr_adjustcatalog_new");
        assertEquals(2, root.getDynamicObjectCollection("dimset").size());
        assertTrue(root.getDynamicObjectCollection("dimset").stream().anyMatch(d -> d.getBoolean("iscommonview")));
    }

    /** The catalog page on catalogs C1 (order 1) and C2 (order 2) under the root, with C1 clicked. */
    private static Host twoCatalogsWithC1Clicked() {
        Host host = AdjustData.run(AdjustData.PERIOD.replace("\"emr_adjustcatalog_new\": [", "\"emr_adjustcatalog_new\": ["
                        + "{\"id\": 7520, \"model\": 1, \"bizmodel\": 31, \"number\": \"C1\", \"name\": \"One\", \"parent\": 7500, \"order\": 1},"
                        + "{\"id\": 7521, \"model\": 1, \"bizmodel\": 31, \"number\": \"C2\", \"name\": \"Two\", \"parent\": 7500, \"order\": 2},"),
                "emr_adjust_list", "", AdjustData.FILTER + ", {\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}");
        // Clicking C1 last leaves it as the current node for the steps the caller adds.
        host.step("{\"node\": \"7520\", \"on\": \"treeview_catalog\"" + PAGE + "}");
        return host;
    }
}
