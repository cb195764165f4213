/*
 * Drives the template list form, emr_templatelist, for model 1 on TemplateMoveTest's data plus one
 * business domain. openList resets the store, opens the list and clicks catalog 11;
 * TemplateDesignTest reuses it. The tests check that only a group's latest version is listed and
 * that delete and copy need a selection. They also check that move opens its page with the
 * selection, and that adding a template checks name and domain before opening the design page.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The template list of a catalog shows the current versions; copy, move and add start from it. */
public class TemplateListTest {
    /**
     * Uses TemplateMoveTest's data with domain 3 of model 1 appended; that is the domain the
     * add-template steps pick.
     */
    static final String DATA = TemplateMoveTest.DATA.replace("}]\"", "}]\"")
            + ",\"emr_businessdomain\": [{\"id\": 3, \"number\": \"D1\", \"name\": \"Domain 1\", \"model\": 1}]";

    static Host openList() {
        Store.get().reset();
        // KEY_MODEL_ID selects model 1, and the node step clicks catalog 11, which holds templates
        // 100, 101 and 102.
        return Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1},"
                + "\"steps\": [{\"node\": \"11\", \"on\": \"templatecatalogtree\"}]}");
    }

    @Test
    public void theListShowsCurrentVersionsAndCopiesTheSelectedOne() {
        Host host = openList();
        // the catalog click lists T1 once, as its version 2
        String opened = host.getLines().toString();
        // T1 has version 1 (id 100) and version 2 (id 102) in group 1000. Its row must show
        // version 2's name with number 2, and version 1's row must be absent.
        assertTrue(opened, opened.contains("[[\"T1\",{\"zh_CN\":\"One v2\"},2,") && !opened.contains("{\"zh_CN\":\"One\"},1,"));
        List<String> steps = host.step("{\"item\": \"btn_deltemplate\", \"on\": \"toolbarap\"}");
        // Delete with nothing selected is refused with the select-a-template message.
        assertTrue(steps.toString(), steps.toString().contains("请选择模板。"));
        host.step("{\"select\": [101], \"on\": \"billlistap\"}");
        steps = host.step("{\"item\": \"btn_copy\", \"on\": \"toolbarap\"}");
        // Copying the selected T2 (id 101) saves a new template numbered T2_copy.
        assertTrue(steps.toString(), steps.toString().contains("复制成功。"));
        // the list reloads with the copy (a plug-in lives one request: the first load's state is gone)
        assertTrue(steps.toString(), steps.toString().contains("\"T2_copy\""));
        assertTrue(QueryServiceHelper.exists("emr_templateentity", new QFilter[] {new QFilter("number", "=", "T2_copy")}));
    }

    @Test
    public void moveOpensTheMovePageWithTheSelection() {
        Host host = openList();
        host.step("{\"select\": [101], \"on\": \"billlistap\"}");
        List<String> steps = host.step("{\"item\": \"btn_movetemplate\", \"on\": \"toolbarap\"}");
        // The move page is opened with selectedIds in its parameters. TemplateMoveTest feeds that
        // parameter directly.
        assertTrue(steps.toString(), steps.toString().contains("\"formId\":\"emr_templatemove\"") && steps.toString().contains("selectedIds"));
    }

    @Test
    public void aNewTemplateIsNamedOnItsBaseInfoPageAndOpenedForDesign() {
        Host host = openList();
        host.step("{\"item\": \"btn_addtemplate\", \"on\": \"toolbarap\"}");
        host.step("{\"set\": \"number\", \"value\": \"T3\", \"form\": \"emr_templateentity\"}");
        List<String> steps = host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        // A number alone is not enough: the empty name is refused first.
        assertTrue(steps.toString(), steps.toString().contains("名称不能为空。"));
        // the name is a multilingual text
        host.getActiveView().getModel();
        // The name is set directly as an OrmLocaleValue on every open base info view, outside the
        // step script.
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if ("emr_templateentity".equals(v.getEntityId()) && !v.isClosed()) {
                v.getModel().setValue("name", new OrmLocaleValue("Cash flow"));
            }
        }
        steps = host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        // With a name in place, the next check is the business domain, reported with the
        // empty-business-model message.
        assertTrue(steps.toString(), steps.toString().contains("业务模型不能为空。"));
        host.step("{\"set\": \"businessdomain\", \"value\": 3, \"form\": \"emr_templateentity\"}");
        steps = host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        List<JSONObject> opened = TemplateJobs.lines(host, "showForm");
        assertTrue(steps.toString(), steps.toString().contains("\"formId\":\"emr_templateprocess\""));
        // The most recent showForm line must be the design page.
        assertEquals("emr_templateprocess", opened.get(opened.size() - 1).getJSONObject("form").getString("formId"));
    }
}
