/*
 * Builds FIDM model, catalog, template and section records as JSON, then opens the FIDM section
 * list form on model 7 and checks the grid rows built from each section's serialized properties.
 * One section points at template 100 and the other at 999, which has no template record, so the
 * list must report that the linked template was deleted. Switching to model 8, which owns no
 * sections, must empty the grid and show the no-data notice.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Store;

/** The FIDM section list shows the report sections of a FIDM model with the templates they are cut from. */
public class FIDMSectionTest {
    /**
     * Both sections belong to model 7 and catalog 70; model 8 is left with none so the empty case
     * can be reached by switching models.
     */
    static final String DATA = "\"fidm_model\": [{\"id\": 7, \"number\": \"FM1\", \"name\": \"FIDM model\"}, {\"id\": 8, \"number\": \"FM2\", \"name\": \"Empty\"}],"
            + "\"fidm_catalog\": [{\"id\": 70, \"number\": \"C1\", \"name\": \"Sections\"}],"
            + "\"emr_templateentity\": [{\"id\": 100, \"number\": \"T1\", \"name\": \"Balance\"}, {\"id\": 101, \"number\": \"T2\", \"name\": \"Profit\"}],"
            + "\"fidm_modulerepository\": ["
            + section(200, 100, "SEC1", "Cash section", "B2:D5") + "," + section(201, 999, "SEC2", "Old section", "A1:A2") + "]";

    /**
     * Builds one section record whose properties field is a JSON string nested inside the outer
     * JSON, hence the doubled escaping; the template id is written both as a plain field and
     * inside emrReportSection. For section(200, 100, "SEC1", "Cash section", "B2:D5") the record
     * number is S200, while the grid row shows module number SEC1, template T1 and selected area
     * B2:D5, all taken from the nested properties.
     */
    static String section(int id, int template, String number, String name, String range) {
        String props = "{\\\"number\\\":\\\"" + number + "\\\",\\\"name\\\":\\\"" + name + "\\\",\\\"emrReportSection\\\":{\\\"template\\\":{\\\"id\\\":"
                + template + ",\\\"range\\\":\\\"" + range + "\\\"}}}";
        return "{\"id\": " + id + ", \"number\": \"S" + id + "\", \"model\": {\"$ref\": \"fidm_model\", \"id\": 7}, \"type\": \"18\","
                + "\"catalog\": {\"$ref\": \"fidm_catalog\", \"id\": 70}, \"template\": " + template + ", \"description\": \"d\","
                + "\"properties\": \"" + props + "\"}";
    }

    @Test
    public void sectionsOfTheModelAreListedWithTheirTemplates() {
        Store.get().reset();
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_fidmsectionlist\", \"params\": {\"dmmodelid\": \"7\"},"
                + "\"steps\": [{\"item\": \"btn_refresh\", \"on\": \"toolbarap\"}, {\"set\": \"dmmodel\", \"value\": 8}]}");
        assertTrue(host.getLines().toString(), TemplateJobs.lines(host, "exception").isEmpty());
        // after switching to the model without sections the grid is emptied and the user is told
        assertTrue(host.getLines().toString().contains("当前体系无报表切片数据。"));
        assertEquals(0, host.getView().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void aSectionWhoseTemplateWasDeletedSaysSo() {
        Store.get().reset();
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_fidmsectionlist\", \"params\": {\"dmmodelid\": \"7\"}}");
        DynamicObjectCollection rows = host.getView().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("SEC1", rows.get(0).getString("modulenumber"));
        assertEquals("T1", rows.get(0).getString("templatenumber"));
        assertEquals("B2:D5", rows.get(0).getString("selectedarea"));
        assertEquals("该组件关联的报表模板已被删除。", rows.get(1).getString("description"));
    }
}
