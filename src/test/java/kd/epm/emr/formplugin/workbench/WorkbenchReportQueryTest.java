/*
 * Covers the report query page of a workbench catalog, publishing chosen templates as a menu, and
 * editing and deleting published menus, plus the helper rules behind them. DATA builds a
 * three-level template catalog tree (20 root, 21 BS, 22 BS01) with one template in each catalog.
 * It also holds a workbench catalog FIN linked to template catalog 21, and the cloud 7001 and app
 * 7002 that a publish route points at. The page tests replay steps through Host and check the
 * logged rows, messages and opened forms, while the rows in Store show what was saved or deleted.
 * The last test calls the helpers directly.
 */
package kd.epm.emr.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.business.workbench.page.WorkbenchPageHelper;
import kd.epm.emr.business.workbench.report.PublishedMenuHelper;
import kd.epm.emr.business.workbench.report.TemplateQueryHelper;
import standin.Host;
import standin.Store;

/** Report query of a workbench catalog, template query, report publishing and the publish list, run through the host stand-in. */
public class WorkbenchReportQueryTest {

    /**
     * Each template catalog's longnumber joins its ancestors' numbers with dots, and each
     * template's group equals its own id; FIN's only report entry is catalog 21 with reporttype 3.
     */
    static final String DATA = "\"data\": {"
            + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"epbs_modelmanager\": [{\"id\": 2, \"model\": 1, \"user\": 1}],"
            + "\"emr_templatecatalog\": [{\"id\": 20, \"model\": 1, \"number\": \"root\", \"name\": \"Templates\", \"parent\": 0, \"longnumber\": \"root\"},"
            + "  {\"id\": 21, \"model\": 1, \"number\": \"BS\", \"name\": \"Balance sheets\", \"parent\": 20, \"longnumber\": \"root.BS\"},"
            + "  {\"id\": 22, \"model\": 1, \"number\": \"BS01\", \"name\": \"Monthly\", \"parent\": 21, \"longnumber\": \"root.BS.BS01\"}],"
            + "\"emr_templateentity\": ["
            + "  {\"id\": 3000000501, \"model\": 1, \"number\": \"T501\", \"name\": \"Balance\", \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 21}, \"group\": 3000000501, \"status\": \"1\"},"
            + "  {\"id\": 3000000502, \"model\": 1, \"number\": \"T502\", \"name\": \"Balance monthly\", \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 22}, \"group\": 3000000502, \"status\": \"1\"},"
            + "  {\"id\": 3000000503, \"model\": 1, \"number\": \"T503\", \"name\": \"Cash flow\", \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 20}, \"group\": 3000000503, \"status\": \"1\"}],"
            + "\"emr_workbench_catalog\": ["
            + "  {\"id\": 10, \"model\": 1, \"number\": \"root\", \"name\": \"All\", \"parent\": 0, \"displaytype\": \",4,\"},"
            + "  {\"id\": 11, \"model\": 1, \"number\": \"FIN\", \"name\": \"Finance\", \"parent\": 10, \"displaytype\": \",4,\","
            + "   \"reportentry\": [{\"reportid\": 21, \"reportnumber\": \"BS\", \"reportname\": \"Balance sheets\", \"reporttype\": \"3\"}]}],"
            + "\"bos_devportal_bizcloud\": [{\"id\": 7001, \"number\": \"EPM\", \"name\": \"Performance cloud\"}],"
            + "\"bos_devportal_bizapp\": [{\"id\": 7002, \"number\": \"emr\", \"name\": \"Reporting\"}]}";

    @Before
    public void reset() {
        // Store keeps rows between tests, so each test starts from the reset state.
        Store.get().reset();
    }

    @Test
    public void reportQueryShowsTheCatalogsTemplatesAndOpensThem() {
        // Refresh loads the templates for catalog 11, the two listed templates are selected, and
        // the link on row 0 opens that template's report.
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_reportquery\", \"params\": {\"workbenchCatelogId\": 11}, \"steps\": ["
                + "{\"item\": \"btn_refresh\", \"on\": \"toolbarap\"},"
                + "{\"select\": [3000000501, 3000000502]},"
                + "{\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\"}]}");
        String out = WorkbenchHomeTest.all(h);
        assertEquals("", WorkbenchHomeTest.failures(h.getLines()));
        // catalog 21 with its sub-catalogs lists T501 and T502, not T503 of the root catalog
        assertTrue(out, out.contains("\"rows\":[[\"T501\",{\"zh_CN\":\"Balance\"},0,{\"zh_CN\":\"Balance sheets\"},\"1\"],[\"T502\",{\"zh_CN\":\"Balance monthly\"},0,{\"zh_CN\":\"Monthly\"},\"1\"]]"));
        // The link opens emr_reportprocess under the report query caption.
        assertTrue(out, out.contains("\"formId\":\"emr_reportprocess\"") && out.contains("\"caption\":\"报告查询\""));

        // without a catalog the page shows no templates
        Host none = Host.run("{\"form\": \"emr_workbench_reportquery\", \"steps\": [{\"item\": \"btn_refresh\", \"on\": \"toolbarap\"}]}");
        // Without workbenchCatelogId the refresh logs an empty row array rather than an error.
        assertTrue(WorkbenchHomeTest.all(none), WorkbenchHomeTest.all(none).contains("\"rows\":[]"));
    }

    @Test
    public void publishTheChosenTemplatesAndDeleteThePublishedMenu() {
        // The first publish has the sub-catalog box off and nothing picked, so its save is
        // refused. The second picks catalog 21 with sub-catalogs and selects T501 and T502. It
        // then takes its route from the value returned by the publishroute picker before saving.
        Host h = Host.run("{" + DATA + ", \"form\": \"emr_workbench_reportlist\", \"steps\": ["
                + "{\"set\": \"treecheckbox\", \"value\": false},"
                + "{\"item\": \"btn_report_publish\", \"on\": \"toolbarap\"},"
                + "{\"set\": \"number\", \"value\": \"PUB00\"}, {\"set\": \"name\", \"value\": \"Nothing chosen\"},"
                + "{\"op\": \"save\"}, {\"return\": null},"
                + "{\"node\": \"21\", \"on\": \"templatecatalogtree\"},"
                + "{\"set\": \"treecheckbox\", \"value\": true},"
                + "{\"select\": [3000000501, 3000000502]},"
                + "{\"item\": \"btn_report_publish\", \"on\": \"toolbarap\"},"
                + "{\"set\": \"number\", \"value\": \"PUB01\"}, {\"set\": \"name\", \"value\": \"Month-end pack\"},"
                + "{\"click\": \"publishroute\"},"
                + "{\"return\": {\"cloudid\": 7001, \"appid\": 7002, \"menuid\": \"emr_model\"}},"
                + "{\"op\": \"save\"}, {\"return\": null}]}");
        String out = WorkbenchHomeTest.all(h);
        assertEquals("", WorkbenchHomeTest.failures(h.getLines()));
        // The refusal asks the user to choose a template range.
        assertTrue(out, out.contains("请选择模板范围。"));
        // catalog 21 with its sub-catalogs lists T501 and T502, not T503 of the root catalog
        assertTrue(out, out.contains("\"rows\":[[\"T501\",{\"zh_CN\":\"Balance\"},0,{\"zh_CN\":\"Balance sheets\"},\"1\"],[\"T502\",{\"zh_CN\":\"Balance monthly\"},0,{\"zh_CN\":\"Monthly\"},\"1\"]]"));
        // The route is shown as cloud name, app name and menu joined by slashes, built from ids
        // 7001 and 7002 and menu emr_model.
        assertTrue(out, out.contains("\"publishroute\",\"value\":\"Performance cloud/Reporting/emr_model\""));
        List<DynamicObject> published = Store.get().rows(PublishedMenuHelper.ENTITY);
        // Only the second publish is stored; the refused first save left no row.
        assertEquals(1, published.size());
        long id = published.get(0).getLong("id");
        // getTemplateIds gives the published templates in the order they were selected.
        assertEquals(Arrays.asList(3000000501L, 3000000502L), PublishedMenuHelper.getTemplateIds(id));

        // Opens publish management from the report list; deleting there before any record is
        // selected gives the one-record message.
        List<String> lines = h.step("{\"item\": \"btn_report_publish_mnt\", \"on\": \"toolbarap\", \"form\": \"emr_workbench_reportlist\"}");
        lines.addAll(h.step("{\"item\": \"btn_delete\", \"on\": \"toolbarap\"}"));
        assertTrue(lines.toString(), lines.toString().contains("请选择一条记录。"));
        // Selecting node bizapp_7002 in the left tree lists the menus published to app 7002,
        // including the one just saved.
        lines = h.step("{\"node\": \"bizapp_7002\", \"on\": \"lefttree\"}");
        assertTrue(lines.toString(), lines.toString().contains("Month-end pack"));
        h.step("{\"select\": [" + id + "], \"on\": \"billlistap\"}");
        h.step("{\"item\": \"btn_delete\", \"on\": \"toolbarap\"}");
        // Delete waits for confirmation; after Yes, no exception is logged and the published table
        // is empty.
        lines = h.step("{\"answer\": \"Yes\"}");
        assertEquals("", WorkbenchHomeTest.failures(lines));
        assertTrue(Store.get().rows(PublishedMenuHelper.ENTITY).isEmpty());
    }

    @Test
    public void editAPublishedMenuFromTheListAndSaveIt() {
        // Starts from the stored published menu 900 with one template, opens it from the
        // management list's name link, renames it and saves.
        Host h = Host.run("{\"data\": {"
                + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
                + "\"emr_templateentity\": [{\"id\": 3000000501, \"model\": 1, \"number\": \"T501\", \"name\": \"Balance\", \"group\": 3000000501, \"status\": \"1\"}],"
                + "\"bos_devportal_bizcloud\": [{\"id\": 7001, \"number\": \"EPM\", \"name\": \"Performance cloud\"}],"
                + "\"bos_devportal_bizapp\": [{\"id\": 7002, \"number\": \"emr\", \"name\": \"Reporting\"}],"
                + "\"emr_report_publish\": [{\"id\": 900, \"number\": \"PUB01\", \"name\": \"Month-end pack\", \"model\": 1, \"source\": \"emr_template_query\","
                + "  \"bizcloud\": {\"$ref\": \"bos_devportal_bizcloud\", \"id\": 7001}, \"bizapp\": {\"$ref\": \"bos_devportal_bizapp\", \"id\": 7002}, \"bizmenu\": \"emr_model\","
                + "  \"temps_entryentiry\": [{\"tempbase\": {\"$ref\": \"emr_templateentity\", \"id\": 3000000501}, \"tempgroup\": 3000000501, \"tempnumber\": \"T501\"}]}]},"
                + "\"form\": \"emr_report_publish_mnt\", \"steps\": ["
                + "{\"hyperlink\": \"name\", \"row\": 0, \"on\": \"billlistap\"},"
                + "{\"set\": \"name\", \"value\": \"Quarter-end pack\"},"
                + "{\"op\": \"save\"}, {\"return\": null}]}");
        String out = WorkbenchHomeTest.all(h);
        assertEquals("", WorkbenchHomeTest.failures(h.getLines()));
        // the list opens the stored record for editing, with its route rebuilt from the stored ids
        assertTrue(out, out.contains("\"formId\":\"emr_report_publish\"") && out.contains("\"status\":\"EDIT\""));
        assertTrue(out, out.contains("\"publishroute\",\"value\":\"Performance cloud/Reporting/emr_model\""));
        List<DynamicObject> published = Store.get().rows(PublishedMenuHelper.ENTITY);
        assertEquals(1, published.size());
        // The single row still has id 900, so the save updated the record instead of adding one;
        // the menu and the template list are kept.
        assertEquals(900L, published.get(0).getLong("id"));
        assertEquals("Quarter-end pack", published.get(0).getString("name"));
        assertEquals("emr_model", published.get(0).getString("bizmenu"));
        assertEquals(Arrays.asList(3000000501L), PublishedMenuHelper.getTemplateIds(900L));
        // the list is refreshed when the edit page closes
        assertTrue(out, out.lastIndexOf("\"Quarter-end pack\",\"emr_template_query\"") > out.lastIndexOf("\"close\""));
    }

    @Test
    public void templateAndCatalogRules() {
        // Loads DATA into Store directly, without opening a form, so the helpers can be called on
        // their own.
        Store.get().load(com.alibaba.fastjson.JSON.parseObject("{" + DATA + "}").getJSONObject("data"));
        // Without sub-catalogs only templates filed directly in catalog 21 count (501). With them,
        // 502 of catalog 22 is added. Model 0 has no catalogs and gives nothing.
        assertEquals(Arrays.asList(3000000501L), TemplateQueryHelper.getCatalogQFilter(1L, 21L, false));
        assertEquals(Arrays.asList(3000000501L, 3000000502L), TemplateQueryHelper.getCatalogQFilter(1L, 21L, true));
        assertTrue(TemplateQueryHelper.getCatalogQFilter(0L, 21L, true).isEmpty());

        WorkbenchCatelogReportRelation cate = new WorkbenchCatelogReportRelation();
        cate.setId(22L);
        cate.setType(WorkbenchCatalogTypeEnum.ReportTemplateCate.getType());
        WorkbenchCatelogReportRelation temp = new WorkbenchCatelogReportRelation();
        temp.setId(3000000503L);
        temp.setType(WorkbenchCatalogTypeEnum.ReportTemplate.getType());
        List<WorkbenchCatelogReportRelation> links = Arrays.asList(cate, temp);
        // A relation is either a template catalog or a single template. The directly linked
        // template 503 comes first and then 502 of catalog 22, even though the catalog relation
        // comes first in links.
        assertEquals(Arrays.asList(3000000503L, 3000000502L), WorkbenchPageHelper.getReportTempalte(1L, links));
        // Gives one catalog number per relation in link order: BS01 for catalog 22 itself, and
        // root for catalog 20, which holds template 503.
        assertEquals(Arrays.asList("BS01", "root"), WorkbenchPageHelper.getReportTempalteCate(1L, links));
        // Catalog 21 expands to itself and its sub-catalog 22.
        assertEquals(Arrays.asList(21L, 22L), WorkbenchPageHelper.getReportTemplateCateIds(1L, Arrays.asList(21L)));
        // With no menu the route stops at the app name, and the missing parts are not printed as
        // null.
        assertFalse(PublishedMenuHelper.getPublishRouteDisplay("7001", "7002", null, null).contains("null"));
        assertEquals("Performance cloud/Reporting", PublishedMenuHelper.getPublishRouteDisplay("7001", "7002", null, null));
    }
}
