/*
 * Checks the version pages opened from the template list, which TemplateListTest.openList provides
 * with its seed rows. Template 102 is selected, and the version button should open the version
 * list filtered to its group 1000. A new version copies the group's current version 2 as version
 * 3, and a version is deleted only after the confirmation is answered. The history buttons switch
 * the list between all versions and current ones; each switch is checked by refreshing the list
 * and reading the trace.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** A template's versions open on the version list of its group; the list can show older versions. */
public class TemplateVersionTest {

    @Test
    public void theVersionPageOpensForTheGroupOfTheSelectedTemplate() {
        // The selected row 102 is the current version of group 1000, named "One v2".
        Host host = TemplateListTest.openList();
        host.step("{\"select\": [102], \"on\": \"billlistap\"}");
        String shown = host.step("{\"item\": \"btn_version\", \"on\": \"toolbarap\"}").toString();
        // Collects every showForm line printed so far, so the last one is the form the version
        // button opened.
        List<JSONObject> opened = TemplateJobs.lines(host, "showForm");
        assertTrue(host.getLines().toString(), !opened.isEmpty());
        JSONObject form = opened.get(opened.size() - 1).getJSONObject("form");
        assertEquals("emr_tplversionlist", form.getString("formId"));
        String text = form.toJSONString();
        // The opened form carries the group id and names the version edit form used for new
        // versions.
        assertTrue(text, text.contains("\"group\":1000") && text.contains("emr_tplversionedit"));
        // the version list shows that group's versions only
        shown = shown.substring(shown.indexOf("\"form\":\"emr_tplversionlist\",\"key\":\"billlistap\",\"rows\""));
        assertTrue(shown, shown.contains("{\"zh_CN\":\"One v2\"}") && !shown.contains("{\"zh_CN\":\"Two\"}"));
    }

    @Test
    public void aNewVersionCopiesTheGroupsCurrentOneAndAVersionIsDeletedAfterConfirming() {
        Host host = TemplateListTest.openList();
        host.step("{\"select\": [102], \"on\": \"billlistap\"}");
        host.step("{\"item\": \"btn_version\", \"on\": \"toolbarap\"}");
        // The edit form for a new version is opened with the group to copy from.
        String text = host.step("{\"item\": \"newversion\", \"on\": \"toolbarap\", \"form\": \"emr_tplversionlist\"}").toString();
        assertTrue(text, text.contains("\"formId\":\"emr_tplversionedit\"") && text.contains("\"group\":1000"));
        // OK adds version 3 of the group, a copy of its current version 2; the version list shows it
        text = host.step("{\"click\": \"btnok\", \"form\": \"emr_tplversionedit\"}").toString();
        assertTrue(text, text.contains("{\"zh_CN\":\"One v2\"},3,") && text.contains("\"group\":1000,\"versionnumber\":3"));
        // Row 100 holds version 1 ("One"), which is the one deleted next.
        host.step("{\"select\": [100], \"on\": \"billlistap\", \"form\": \"emr_tplversionlist\"}");
        host.step("{\"item\": \"delversion\", \"on\": \"toolbarap\", \"form\": \"emr_tplversionlist\"}");
        // The delete runs only once the confirmation is answered Yes, and version 1 then leaves
        // the list.
        text = host.step("{\"answer\": \"Yes\"}").toString();
        assertTrue(text, text.contains("\"op\":\"delete\",\"entity\":\"emr_templateentity\",\"id\":100") && !text.contains("{\"zh_CN\":\"One\"},1,"));
    }

    @Test
    public void historyShowsEveryVersionOfTheSelectedTemplate() {
        Host host = TemplateListTest.openList();
        host.step("{\"select\": [102], \"on\": \"billlistap\"}");
        // Showing history swaps the button to btn_hidehistory.
        List<String> steps = host.step("{\"item\": \"btn_showhistory\", \"on\": \"toolbarap\"}");
        assertTrue(steps.toString(), steps.toString().contains("btn_hidehistory"));
        // The plug-in sets the list's filter and skips its own refresh (its isInit flag stays set in the
        // stand-in, which keeps one plug-in instance per page): read the rows again as the client would.
        String text = reload(host);
        assertTrue(text, text.contains("{\"zh_CN\":\"One\"},1,") && text.contains("{\"zh_CN\":\"One v2\"},2,"));
        host.step("{\"item\": \"btn_hidehistory\", \"on\": \"toolbarap\"}");
        text = reload(host);
        assertTrue(text, text.contains("{\"zh_CN\":\"One v2\"},2,") && !text.contains("{\"zh_CN\":\"One\"},1,"));
    }

    /**
     * The first drain throws away earlier trace lines, so the returned text holds only what this
     * refresh of billlistap printed.
     */
    private static String reload(Host host) {
        standin.Trace.drain();
        ((kd.bos.list.BillList) host.getView().getControl("billlistap")).refresh();
        return standin.Trace.drain().toString();
    }
}
