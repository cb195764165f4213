package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;
import standin.Store;

/** J20: the template tree F7, opened under the form id the program uses, shows the catalogs of the model. */
public class TemplateTreeF7Test {

    @Test
    public void theCatalogTreeShowsTheModelsCatalogs() {
        Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMoveTest.DATA + "}, \"form\": \"emr_template_f7\","
                + "\"params\": {\"entityName\": \"emr_templatecatalog\", \"entryName\": \"emr_templateentity\", \"model\": 1, \"focusTreeId\": \"11\"}}");
        String text = host.getLines().toString();
        assertTrue(text, text.contains("\"text\":\"Balance\"") && text.contains("\"text\":\"Profit\"") && !text.contains("exception"));
    }
}
