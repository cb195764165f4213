/*
 * Opens the import scheme page in edit and add modes. It checks that the page embeds the scheme
 * bill in its content panel and sets the enable and disable buttons from the scheme's status. In
 * edit mode the page's disable and save are carried out through the embedded bill.
 */
package kd.epm.emr.formplugin.importscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The import scheme page embeds the scheme bill, which carries out its buttons, and enables enable/disable by the saved scheme's status. */
public class EMRImportSchemePluginTest {

    /**
     * Scheme 91 is stored in status B, the status the page treats as enabled.
     */
    private static final String DATA = "\"epbs_bizmodel\": [{\"id\": 36, \"number\": \"BMX\", \"cubenumber\": \"CUBE1\", \"businessdomainid\": 21, \"model\": 1}],"
            + "\"epdm_importscheme\": [{\"id\": 91, \"number\": \"IS1\", \"name\": \"Scheme 1\", \"billstatus\": \"B\", \"model\": 1, \"domain\": 21}]";

    @Test
    public void anEnabledSchemeCanOnlyBeDisabled() {
        Host host = BaseData.run(BaseData.script(DATA, "emr_importscheme_n", "\"status\": \"EDIT\", \"model\": 1, \"domain\": 21, \"id\": 91",
                "{\"item\": \"btn_disable\", \"on\": \"toolbarap\"}, {\"item\": \"btn_save\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The bill opens in EDIT status inside contentpanelap, the same status as the page.
        assertTrue(out, out.contains("\"formId\":\"epdm_importscheme\",\"showType\":\"InContainer\",\"targetKey\":\"contentpanelap\",\"status\":\"EDIT\""));
        assertTrue(out, out.contains("\"hideflexpanelap\":\"T\""));
        // For scheme 91 in status B, enable is switched off and disable is switched on.
        assertTrue(out, out.contains("\"keys\":[\"btn_enable\"],\"value\":false"));
        assertTrue(out, out.contains("\"keys\":[\"btn_disable\"],\"value\":true"));
        // the page's disable is carried out by the embedded bill, whose data keeps it through the next save
        assertEquals("A", QueryServiceHelper.queryOne("epdm_importscheme", "billstatus", new QFilter[]{new QFilter("id", "=", 91L)}).getString("billstatus"));
    }

    @Test
    public void aNewSchemeCanBeNeitherEnabledNorDisabled() {
        // A new scheme has no saved status, and no steps are run.
        Host host = BaseData.run(BaseData.script(DATA, "emr_importscheme_n", "\"status\": \"ADDNEW\", \"model\": 1, \"domain\": 21", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"status\":\"ADDNEW\""));
        // With no saved scheme, enable and disable are switched off together.
        assertTrue(out, out.contains("\"keys\":[\"btn_enable\",\"btn_disable\"],\"value\":false"));
    }
}
