/*
 * Opens the template list through TemplateListTest, starts a new template and opens the catalog F7
 * on its base info form, expecting the tree list form with its root hidden. It then picks catalog
 * 12 and checks that this id becomes the templatecatalog value of the new template.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.Host;

/** The catalog F7 of a new template's base info page is the catalogs' tree list, which the catalog controller
 * orders by sequence with its root hidden; the pick becomes the template's catalog. */
public class TemplateCatalogControllerTest {

    @Test
    public void theCatalogPickerIsTheTreeListTheControllerArranges() {
        Host host = TemplateListTest.openList();
        host.step("{\"item\": \"btn_addtemplate\", \"on\": \"toolbarap\"}");
        String opened = host.step("{\"f7\": \"templatecatalog\", \"form\": \"emr_templateentity\"}").toString();
        assertTrue(opened, opened.contains("\"formId\":\"bos_templatetreelistf7\"")
                && opened.contains("\"key\":\"treeview\",\"method\":\"setRootVisible\",\"args\":[false]"));
        List<String> picked = host.step("{\"pick\": [12], \"form\": \"bos_templatetreelistf7\"}");
        assertTrue(picked.toString(), picked.toString().contains("\"form\":\"emr_templateentity\",\"field\":\"templatecatalog\",\"value\":12"));
    }
}
