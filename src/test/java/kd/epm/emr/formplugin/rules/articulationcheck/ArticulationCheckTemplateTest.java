/*
 * Runs the articulation check template page over a model whose report scheme 701 lists template
 * group 801, then clicks tree nodes and tabs and reads the Host's output lines. The data is built
 * from the DataAdjustData and ReportData helpers. Step order matters, because the assertions slice
 * the output between the first two node clicks.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.MODEL;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.script;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.report.ReportData;
import standin.Host;

/**
 * The check template page lists the templates of the rule's report scheme under their catalog and opens each
 * one clicked in a tab of its own; a catalog node opens nothing, and a double click outside a data area only hints.
 */
public class ArticulationCheckTemplateTest {

    @Test
    public void opensTheClickedTemplatesInTabs() {
        // Gives the root catalog (parent 0) long number TC1, which yields the tree label "TC1
        // Monthly templates". It also links each template of group 801 to catalog 801 with an
        // empty spread so its tab can open.
        String templates = ReportData.templates().replace("\"parent\": 0}", "\"parent\": 0, \"longnumber\": \"TC1\"}")
                .replace("\"group\": 801,", "\"group\": 801, \"templatecatalog\": {\"$ref\": \"emr_templatecatalog\", \"id\": 801}, \"spreadjson\": \"{}\",");
        // Scheme 701 is the one passed as rptscheme_id; its entry ties template group 801 to it,
        // which is how the templates reach the tree.
        String scheme = "\"emr_rptscheme\": [{\"id\": 701, \"number\": \"S1\", \"name\": \"Monthly scheme\", \"model\": 1, \"status\": \"1\","
                + " \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"temps_entryentiry\": [{\"tempgroup\": 801}]}]";
        // Clicks catalog 801, then templates 811 and 812, each followed by a click on its own tab,
        // whose key has the form id|null|.
        Host host = run(script(MODEL + "," + templates + "," + scheme, "emr_artcheck_tpl", "\"KEY_MODEL_ID\": 1, \"rptscheme_id\": 701",
                "{\"node\": \"801\", \"on\": \"treeview_tmp\"}, {\"node\": \"811\", \"on\": \"treeview_tmp\"}, {\"tab\": \"811|null|\", \"on\": \"reporttab\"},"
                        + " {\"node\": \"812\", \"on\": \"treeview_tmp\"}, {\"tab\": \"812|null|\", \"on\": \"reporttab\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"text\":\"TC1 Monthly templates\""));
        assertTrue(all, all.contains("{\"id\":\"812\",\"parentid\":\"801\",\"text\":\"T2 Income statement\""));
        // the catalog node opens no tab; each template gets its own tab, the second beside the first
        String afterCatalog = all.substring(all.indexOf("\"nodeClick\":\"801\""), all.indexOf("\"nodeClick\":\"811\""));
        assertFalse(afterCatalog, afterCatalog.contains("reporttab"));
        // The tab items hold 811 first and 812 second, so opening 812 added a tab beside 811
        // rather than replacing it.
        assertTrue(all, all.contains("\"items\":[{\"key\":\"811|null|\",\"name\":\"Balance sheet\",\"s\":{\"m\":{},\"p\":{}}},{\"key\":\"812|null|\",\"name\":\"Income statement\""));
        assertTrue(all, all.contains("\"setSheetName\",\"args\":[{\"sheetname\":\"Income statement\"}]"));
        // a double click on a cell outside any data area only hints
        host.step("{\"cells\": \"A1\", \"on\": \"report\"}");
        ((ArticulationCheckTemplatePlugin) host.getView().getPlugInProxy().getPlugIns().get(0)).doubleClickLockedCell(0, 0);
        assertTrue(host.getView().toString(), text(host.step("{\"tab\": \"812|null|\", \"on\": \"reporttab\"}")).contains("请选择数据区域内的单元格"));
    }
}
