/*
 * Drives the report scheme list and edit pages with scripted user steps that BaseData.run plays on
 * a Host. It then checks the Host's output lines for the rows, messages and writes those steps
 * produced. Each script combines the ReportData.SCHEMES data, a form id, page parameters and a
 * comma-joined list of JSON steps. BaseData.text joins the recorded lines so that plain substring
 * checks can find messages and JSON fragments. Most list tests begin with OPEN_CATALOG, which
 * ticks the tree checkbox and focuses catalog 601 before any scheme action.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Report schemes and their catalogs, run through the host stand-in. */
public class ReportSchemeTest {
    /**
     * Shared opening steps for the list tests: tick treecheckbox, then focus node 601 of
     * schemecatalogtree. Later steps are appended to it with a leading comma, so the string must
     * end on a complete step.
     */
    private static final String OPEN_CATALOG = "{\"set\": \"treecheckbox\", \"value\": true}, {\"node\": \"601\", \"on\": \"schemecatalogtree\"}";

    @Test
    public void theListEnablesAndClosesSchemesAndRefusesAWrongStatus() {
        // Enables 701 and 702 together, then 701 alone, then closes 701. The refusal for S2 has to
        // come from the batch that includes 702, and the success message from the single enable.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES, "emr_rptschemelist", "\"KEY_MODEL_ID\": 1", OPEN_CATALOG
                + ", {\"select\": [701, 702]}, {\"item\": \"btn_enable\", \"on\": \"toolbarap\"}"
                + ", {\"select\": [701]}, {\"item\": \"btn_enable\", \"on\": \"toolbarap\"}"
                + ", {\"select\": [701]}, {\"item\": \"btn_close\", \"on\": \"toolbarap\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // Grid row fragment of scheme 701 (S1, "Monthly scheme"). It shows that the list was
        // filled after the catalog was focused.
        assertTrue(out, out.contains("[\"0\",[704],602,701,\"S1\",\"Monthly scheme\""));
        assertTrue(out, out.contains("编报方案“S2”的状态不是“计划”，不能启用。"));
        assertTrue(out, out.contains("启用成功。"));
        // A write to emr_rptscheme row 701 with status "2" must appear. The check matches the
        // serialized row prefix, so it depends on the field order of that record.
        assertTrue(out, out.contains("\"entity\":\"emr_rptscheme\",\"id\":701,\"row\":{\"id\":701,\"number\":\"S1\",\"name\":\"Monthly scheme\",\"status\":\"2\""));
    }

    @Test
    public void onlyPlannedSchemesAreDeleted() {
        // The first delete runs with nothing selected and must give the select-one message. The
        // second selects 702 and 703 and answers Yes to the confirmation.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES, "emr_rptschemelist", "\"KEY_MODEL_ID\": 1", OPEN_CATALOG
                + ", {\"item\": \"btn_delete\", \"on\": \"toolbarap\"}"
                + ", {\"select\": [702, 703]}, {\"item\": \"btn_delete\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("请选择一个编报方案。"));
        assertTrue(out, out.contains("编报方案“S2”不是计划状态，不能删除。"));
        assertTrue(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_rptscheme\",\"id\":703"));
        // 702 (S2) is refused while 703 is still deleted in the same batch, so the planned-status
        // check applies per scheme rather than rejecting the whole selection.
        assertFalse(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_rptscheme\",\"id\":702"));
    }

    @Test
    public void theEditPageMovesTheSchemeThroughItsStatuses() {
        // Opens the edit page on pkId 701. The first close is refused because S1 is not enabled
        // yet; enable and then close succeed in that order.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES, "emr_rptscheme", "\"KEY_MODEL_ID\": 1, \"pkId\": 701",
                "{\"item\": \"btn_close\", \"on\": \"toolbar\"}, {\"item\": \"btn_enable\", \"on\": \"toolbar\"}, {\"item\": \"btn_close\", \"on\": \"toolbar\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编报方案“S1”的状态不是“启用”，不能关闭。"));
        assertTrue(out, out.contains("关闭成功。"));
        // Only the presence of the fragment is checked, so this holds whichever of the three
        // toolbar steps emitted the setFormStatus action with param 2.
        assertTrue(out, out.contains("\"action\":\"setFormStatus\",\"param\":2"));
    }

    @Test
    public void aTemplateTickedInTheTemplateTreeJoinsTheTemplateRange() {
        // Template data is appended to the scheme data so the template tree has node 812. The edit
        // page opens on scheme 703.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.templates(), "emr_rptscheme",
                "\"KEY_MODEL_ID\": 1, \"pkId\": 703", "{\"check\": \"812\", \"on\": \"templatetree\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // Ticking node 812 must put a row with template number T2 first in the temps_entryentiry
        // entry.
        assertTrue(out, out.contains("\"entry\":\"temps_entryentiry\",\"rows\":[{\"tempnumber\":\"T2\""));
    }

    @Test
    public void aCatalogIsAddedUnderTheFocusedOneWithAUniqueNumber() {
        // btn_addnew opens emr_reportschemecatalog under the focused catalog. C1 is saved with a
        // name, then the number is changed to C2 and saved again. One save must get the
        // number-exists message, and an insert into emr_reportschemecatalog must follow.
        Host host = BaseData.run(BaseData.script(ReportData.SCHEMES, "emr_rptschemelist", "\"KEY_MODEL_ID\": 1", OPEN_CATALOG
                + ", {\"click\": \"btn_addnew\"}, {\"set\": \"number\", \"value\": \"C1\", \"form\": \"emr_reportschemecatalog\"}"
                + ", {\"set\": \"name\", \"value\": \"Quarterly\", \"form\": \"emr_reportschemecatalog\"}, {\"op\": \"save\", \"form\": \"emr_reportschemecatalog\"}"
                + ", {\"set\": \"number\", \"value\": \"C2\", \"form\": \"emr_reportschemecatalog\"}, {\"op\": \"save\", \"form\": \"emr_reportschemecatalog\"}"));
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编码已存在。"));
        assertTrue(out, out.contains("新增编报方案分类成功。"));
        assertTrue(out, out.contains("\"op\":\"insert\",\"entity\":\"emr_reportschemecatalog\""));
    }
}
