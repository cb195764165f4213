package kd.epm.emr.formplugin.dataperm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J14: the data permission page embeds the referenced-model page for a business model node, and shows the dimension panels otherwise. */
public class EmrDataPermF7PluginTest {

    private static final String FORM = "emr_dataperm";

    @Test
    public void aBusinessModelNodeEmbedsTheReferencedModelPage() {
        Host host = BaseData.run(BaseData.script("", FORM, "\"KEY_MODEL_ID\": 1, \"model\": 1, \"leftEntityNumber\": \"emr_bizmodel\", \"leftBizModelId\": 31", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"keys\":[\"secondcontentflex\",\"emptyflexpanelap\"],\"value\":false"));
        assertTrue(out, out.contains("\"formId\":\"emr_dataperm_refmodel\""));
        assertTrue(out, out.contains("\"targetKey\":\"refmodelsecondcontentflex\""));
        assertTrue(out, out.contains("\"refModelId\":31"));
    }

    @Test
    public void aDimensionNodeShowsTheDimensionPanels() {
        Host host = BaseData.run(BaseData.script("", FORM, "\"KEY_MODEL_ID\": 1, \"model\": 1, \"leftEntityNumber\": \"epbs_dimension\"", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"keys\":[\"refmodelsecondcontentflex\"],\"value\":false"));
        assertFalse(out, out.contains("emr_dataperm_refmodel"));
    }
}
