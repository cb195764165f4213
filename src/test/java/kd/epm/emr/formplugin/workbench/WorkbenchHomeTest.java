/*
 * Exercises the workbench home and its catalog edit form through Host, and every test starts from
 * the same DATA. That data holds model 1 managed by user 1, a two-level template catalog, and the
 * workbench root 10 with children FIN (11) and OPS (12). Host.run replays the listed steps and
 * h.step replays later ones. Results are checked in the logged lines, which all joins and failures
 * filters, and in the stored rows that catalog looks up. The last test calls
 * WorkbenchCategoryHelper directly to pin down display types, root creation, number uniqueness,
 * reordering and deletion.
 */
package kd.epm.emr.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import standin.Host;
import standin.Store;

/** The workbench home (catalog tree and its tabs) and the catalog edit form, run through the host stand-in. */
public class WorkbenchHomeTest {

    /**
     * displaytype holds a catalog's tab types as a comma-wrapped list: root 10 allows all five,
     * FIN ",1,4," and OPS ",2,3,". sequence sets the order among siblings.
     */
    static final String DATA = "\"data\": {"
            + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"epbs_modelmanager\": [{\"id\": 2, \"model\": 1, \"user\": 1}],"
            + "\"emr_templatecatalog\": [{\"id\": 20, \"model\": 1, \"number\": \"root\", \"name\": \"Templates\", \"parent\": 0},"
            + "  {\"id\": 21, \"model\": 1, \"number\": \"BS\", \"name\": \"Balance sheets\", \"parent\": 20}],"
            + "\"emr_templateentity\": [{\"id\": 501, \"model\": 1, \"number\": \"T501\", \"name\": \"Balance\", \"status\": \"1\", \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 21}}],"
            + "\"emr_workbench_catalog\": ["
            + "  {\"id\": 10, \"model\": 1, \"number\": \"root\", \"name\": \"All\", \"parent\": 0, \"sequence\": 1, \"displaytype\": \",1,2,3,4,5,\"},"
            + "  {\"id\": 11, \"model\": 1, \"number\": \"FIN\", \"name\": \"Finance\", \"parent\": 10, \"sequence\": 1, \"displaytype\": \",1,4,\"},"
            + "  {\"id\": 12, \"model\": 1, \"number\": \"OPS\", \"name\": \"Operations\", \"parent\": 10, \"sequence\": 2, \"displaytype\": \",2,3,\"}]}";

    @Before
    public void reset() {
        // Store keeps rows between tests, so each test starts from the reset state and loads only
        // its own data.
        Store.get().reset();
    }

    static String all(Host h) {
        return String.join("\n", h.getLines());
    }

    /** The exceptions a step or a workbench plug-in threw (pages of other areas opened as tabs are not checked here). */
    static String failures(List<String> lines) {
        // Only exceptions logged from a step or from the workbench and valuetree plug-in packages
        // count; an exception from any other package is ignored.
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (l.contains("\"change\":\"exception\",\"in\":\"step") || l.contains("\"change\":\"exception\",\"in\":\"kd.epm.emr.formplugin.workbench")
                    || l.contains("\"change\":\"exception\",\"in\":\"kd.epm.emr.formplugin.valuetree")) {
                // Each matching line is cut to its first 600 characters so one long trace cannot
                // swamp the assert message; an empty result means nothing failed.
                sb.append(l, 0, Math.min(l.length(), 600)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Scans every stored workbench catalog row and returns the first one whose number matches. It
     * returns null when none does, which the tests use to confirm a deletion.
     */
    private static DynamicObject catalog(String number) {
        for (DynamicObject r : Store.get().rows(WorkbenchCategoryHelper.ENTITY)) {
            if (number.equals(r.getString("number"))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void addMoveAndDeleteCatalogs() {
        // Picking FIN first opens its tabs; picking root 10 afterwards makes root the parent of
        // the catalog added next.
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_home\", \"steps\": ["
                + "{\"node\": \"11\", \"on\": \"catalogtree\"},"
                + "{\"node\": \"10\", \"on\": \"catalogtree\"},"
                + "{\"click\": \"btn_addnew\"},"
                + "{\"set\": \"number\", \"value\": \"HR\"}, {\"set\": \"name\", \"value\": \"People\"},"
                + "{\"set\": \"displaytype\", \"value\": \",1,3,\"},"
                + "{\"click\": \"btn_save\"}]}");
        String out = all(h);
        assertEquals("", failures(h.getLines()));
        // Finance shows report entry and report query tabs for its catalog
        assertTrue(out, out.contains("\"formId\":\"emr_workbench_reportlist\"") && out.contains("\"workbenchCatelogId\":11"));
        assertTrue(out, out.contains("保存成功。"));
        DynamicObject hr = catalog("HR");
        assertNotNull(hr);
        // The new catalog sits under root 10 because that node was selected last.
        assertEquals(10L, hr.getLong("parent"));
        // FIN and OPS hold sequences 1 and 2, so HR is placed after them at 3.
        assertEquals(3, hr.getInt("sequence"));
        assertEquals(",1,3,", hr.getString("displaytype"));

        // HR is still the selected node, so moving it up swaps it with OPS: HR goes from 3 to 2
        // and OPS from 2 to 3.
        h.step("{\"click\": \"btn_up\"}");
        assertEquals(2, catalog("HR").getInt("sequence"));
        assertEquals(3, catalog("OPS").getInt("sequence"));

        // Delete only asks for confirmation; the row goes away once the Yes answer is replayed on
        // the home form.
        h.step("{\"click\": \"btn_delete\"}");
        List<String> lines = h.step("{\"answer\": \"Yes\", \"form\": \"emr_workbench_home\"}");
        assertTrue(lines.toString(), lines.toString().contains("删除成功。"));
        assertNull(catalog("HR"));
        assertNotNull(catalog("OPS"));
    }

    @Test
    public void mistakesAreReported() {
        // Delete on the freshly opened home is refused with the root-node message. Saving the root
        // after blanking its name is refused with the empty-name message, so its name stays All.
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_home\", \"steps\": ["
                + "{\"click\": \"btn_delete\"},"
                + "{\"click\": \"btn_modify\"},"
                + "{\"set\": \"name\", \"value\": \"\"},"
                + "{\"click\": \"btn_save\"}]}");
        String out = all(h);
        assertTrue(out, out.contains("根节点不允许操作。"));
        assertTrue(out, out.contains("名称不能为空。"));
        assertEquals("All", catalog("root").getString("name"));

        // With Store cleared and no data given, no model exists. The home reports that none
        // exists, and adding a catalog fails because no tree node is selected.
        Store.get().reset();
        Host none = Host.run("{\"form\": \"emr_workbench_home\", \"steps\": [{\"click\": \"btn_addnew\"}]}");
        assertTrue(all(none), all(none).contains("不存在任何体系，请先新增体系。"));
        assertTrue(all(none), all(none).contains("请选中分类树节点后再操作。"));
    }

    @Test
    public void catalogEditKeepsTheChosenTemplates() {
        // Edits FIN and opens the template picker from the reporttool item. Rows 0 and 1 picked
        // under catalog BS are that catalog and its template Balance, and the instruction is set
        // on the catalog show form before saving.
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_home\", \"steps\": ["
                + "{\"node\": \"11\", \"on\": \"catalogtree\"}, {\"click\": \"btn_modify\"},"
                + "{\"item\": \"adselect\", \"on\": \"reporttool\"},"
                // the template picker: catalog BS and its template Balance
                + "{\"node\": \"21\", \"on\": \"treeviewap\"}, {\"select\": [0, 1], \"on\": \"entryentity\"}, {\"click\": \"btnok\"},"
                + "{\"set\": \"instruction\", \"value\": \"month end\", \"form\": \"emr_workbench_catalogshow\"},"
                + "{\"click\": \"btn_save\", \"form\": \"emr_workbench_catalogshow\"}]}");
        assertEquals("", failures(h.getLines()));
        // The picker opened from reporttool must be emr_template_f7.
        assertTrue(all(h), all(h).contains("\"formId\":\"emr_template_f7\""));

        DynamicObjectCollection entry = catalog("FIN").getDynamicObjectCollection(WorkbenchCategoryHelper.ENTRY);
        // Both picked rows are stored as FIN's report entries, in the order they were picked.
        assertEquals(2, entry.size());
        assertEquals("1", entry.get(0).getString("reporttype"));
        // The second entry is template Balance, id 501.
        assertEquals(501L, entry.get(1).getLong("reportid"));
        // getModel reads the saved catalog back as a DTO, so the relations and the instruction are
        // checked in the form the pages use.
        WorkbenchCatelogDto dto = WorkbenchCategoryHelper.getModel(11L);
        assertEquals(2, dto.getReportRelationList().size());
        assertEquals("month end", dto.getInstruction());
    }

    @Test
    public void fidmReportsOfAnFidmModel() {
        // Drops the closing brace of DATA's data object, appends an fidm_template table of two
        // templates and closes the object again.
        String data = DATA.substring(0, DATA.length() - 1) + ", \"fidm_template\": [{\"id\": 801, \"model\": 1, \"number\": \"F1\", \"name\": \"Notes\"},"
                + "{\"id\": 802, \"model\": 1, \"number\": \"F2\", \"name\": \"Segments\"}]}";
        Host h = Host.run("{" + data + ", \"form\": \"emr_workbench_home\", \"steps\": ["
                + "{\"node\": \"11\", \"on\": \"catalogtree\"}, {\"click\": \"btn_modify\"},"
                + "{\"set\": \"displaytype\", \"value\": \",1,5,\"}, {\"item\": \"fidmreportselected\", \"on\": \"fidmreporttool\"},"
                + "{\"pick\": [801, 802], \"form\": \"bos_listf7\"}]}");
        String out = all(h);
        assertEquals("", failures(h.getLines()));
        // Adding type 5 to FIN's display type makes the catalog form show both the report edit and
        // the FIDM report tabs.
        assertTrue(out, out.contains("\"keys\":[\"tpreportedit\",\"tpfidmreport\"],\"value\":true"));
        // The two templates picked in bos_listf7 land in fidmreportentity of the active catalog
        // form before anything is saved.
        assertEquals(2, h.getActiveView().getModel().getEntryEntity("fidmreportentity").size());
        h.step("{\"click\": \"btn_save\", \"form\": \"emr_workbench_catalogshow\"}");
        WorkbenchCatelogDto dto = WorkbenchCategoryHelper.getModel(11L);
        // After saving, the FIDM relations hold 801 and 802 in pick order, and the display type is
        // stored as typed.
        assertEquals(Arrays.asList(801L, 802L), Arrays.asList(dto.getFidmReportRelationList().get(0).getId(), dto.getFidmReportRelationList().get(1).getId()));
        assertEquals(",1,5,", dto.getDisplayType());

        // the FIDM tab of the catalog lists its templates
        List<String> lines = h.step("{\"node\": \"11\", \"on\": \"catalogtree\"}");
        // Cuts the log at the last opening of fidm_myreportlist, so only the tab opened by this
        // reselect is checked.
        String fidm = lines.toString().substring(lines.toString().lastIndexOf("\"formId\":\"fidm_myreportlist\""));
        assertTrue(fidm, fidm.contains("templateIds") && fidm.contains("801,802"));
    }

    @Test
    public void catalogRules() {
        // The empty piece between the two commas adds nothing, so ",4,,1," gives two types, and
        // null gives an empty list.
        assertEquals(Arrays.asList(WorkbenchCatalogDisplayTypeEnum.REPORTEDIT, WorkbenchCatalogDisplayTypeEnum.REPORTQUERY),
                WorkbenchCategoryHelper.getDisplayType(",4,,1,"));
        assertTrue(WorkbenchCategoryHelper.getDisplayType(null).isEmpty());
        // a model's root catalog is made when its tree is first read
        assertEquals(1, WorkbenchCategoryHelper.getTreeList(7L).size());
        WorkbenchCatelogDto root = WorkbenchCategoryHelper.getRoot(7L);
        WorkbenchCatelogDto dto = new WorkbenchCatelogDto();
        dto.setModelId(7L);
        dto.setParentId(root.getId());
        dto.setNumber("root");
        dto.setName("Again");
        // Numbers are unique within the model, so a second "root" is refused with a KDBizException
        // whose message says it already exists.
        try {
            WorkbenchCategoryHelper.saveCatalog(dto);
            throw new AssertionError("a second catalog numbered root was saved");
        } catch (kd.bos.exception.KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("已存在"));
        }
        dto.setNumber("A");
        dto.setName("A");
        // Reusing dto with new numbers saves A and then B as children of the root.
        Long a = WorkbenchCategoryHelper.saveCatalog(dto);
        dto.setNumber("B");
        dto.setName("B");
        Long b = WorkbenchCategoryHelper.saveCatalog(dto);
        // Moving A down puts B first, as the child order read back from the tree shows.
        WorkbenchCategoryHelper.down(a);
        List<kd.bos.entity.tree.TreeNode> children = WorkbenchCategoryHelper.getTreeList(7L).get(0).getChildren();
        assertEquals("B", children.get(0).getText());
        assertEquals("A", children.get(1).getText());
        // deleteCatalog returns the parent id of the removed catalog, here the root.
        assertEquals(root.getId(), WorkbenchCategoryHelper.deleteCatalog(7L, b));
        // After the delete, getModel with false gives null for the missing catalog instead of
        // failing.
        assertNull(WorkbenchCategoryHelper.getModel(b, false));
    }
}
