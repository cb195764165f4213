/*
 * Tests the union model designer form against three business models. Models 33 and 34 share union
 * model 91, and model 35 belongs to union 92. Each test opens the form through BaseData.run with a
 * datamodel param and a list of steps. It then checks the stored enable flag through
 * QueryServiceHelper or the lines the Host emitted. The Host keeps its state across later
 * host.step calls, so a step sees the enable changes that earlier steps made.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The union model designer disables and enables every business model of the union model. */
public class EmrUnionModelFormPluginTest {

    private static final String FORM = "emr_unionmodel";
    /**
     * A bare "emr_bizmodel": [...] pair with no enclosing braces, which is why every script wraps
     * it as {"data": {...}}. Model 35 sits in union 92 and acts as the control that the union 91
     * actions must leave alone.
     */
    private static final String UNION = "\"emr_bizmodel\": ["
            + "{\"id\": 33, \"number\": \"UM1\", \"name\": \"Union model\", \"model\": 1, \"businessdomainid\": 21, \"unionmodelid\": 91, \"isunion\": true, \"enable\": \"1\"},"
            + "{\"id\": 34, \"number\": \"UM2\", \"name\": \"Union part\", \"model\": 1, \"businessdomainid\": 21, \"unionmodelid\": 91, \"isunion\": false, \"enable\": \"1\"},"
            + "{\"id\": 35, \"number\": \"OTHER\", \"name\": \"Other\", \"model\": 1, \"businessdomainid\": 21, \"unionmodelid\": 92, \"isunion\": true, \"enable\": \"1\"}]";

    @Test
    public void disableThenDeployEnablesAgain() {
        // The form opens on union model 91, and the script clicks the disable toolbar item once.
        Host host = BaseData.run("{\"data\": {" + UNION + "}, \"form\": \"" + FORM + "\", \"params\": {\"datamodel\": 91}, \"steps\": ["
                + "{\"item\": \"disable\", \"on\": \"toolbarap\"}]}");
        BaseData.assertNoException(host);
        assertEquals("0", QueryServiceHelper.queryOne("emr_bizmodel", "enable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 33L)}).getString("enable"));
        assertEquals("0", QueryServiceHelper.queryOne("emr_bizmodel", "enable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 34L)}).getString("enable"));
        // All three models share domain 21, so model 35 staying at "1" shows that disable selects
        // by unionmodelid and not by domain.
        assertEquals("1", QueryServiceHelper.queryOne("emr_bizmodel", "enable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 35L)}).getString("enable"));

        // The deploy args are JSON text inside the step JSON, hence the escaped quotes. host.step
        // returns only the lines of this one step, so the check cannot match output from opening
        // the form.
        String out = BaseData.text(host.step("{\"event\": \"EVENT_DEPLOY\", \"args\": \"{\\\"modelId\\\":1,\\\"domainId\\\":21}\"}"));
        assertTrue(out, out.contains("启用成功"));
        assertEquals("1", QueryServiceHelper.queryOne("emr_bizmodel", "enable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 34L)}).getString("enable"));
    }

    @Test
    public void saveAndEnableAsksTheDesignerForItsData() {
        // Every row ends in "enable": "1"}, so the replace sets all three models to "0" before the
        // form opens.
        Host host = BaseData.run("{\"data\": {" + UNION.replace("\"enable\": \"1\"}", "\"enable\": \"0\"}") + "}, \"form\": \"" + FORM + "\", \"params\": {\"datamodel\": 91}, \"steps\": ["
                + "{\"item\": \"saveAndEnable\", \"on\": \"toolbarap\"}]}");
        BaseData.assertNoException(host);
        // The save-and-enable item does not save by itself. It must call setData on the
        // customcontrolap designer control with dataType DATA_SAVE.
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("\"key\":\"customcontrolap\",\"method\":\"setData\",\"args\":[{\"dataType\":\"DATA_SAVE\"}]"));
    }

    @Test
    public void anUnknownUnionModelDoesNotOpen() {
        // No row has unionmodelid 99. The steps are empty, so only the output of opening the form
        // is checked.
        Host host = BaseData.run("{\"data\": {" + UNION + "}, \"form\": \"" + FORM + "\", \"params\": {\"datamodel\": 99}, \"steps\": []}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("未找到相关数据模型"));
    }

    @Test
    public void anEnabledUnionModelIsNotSavedADisabledOneIs() {
        Host host = BaseData.run("{\"data\": {" + UNION + "}, \"form\": \"" + FORM + "\", \"params\": {\"datamodel\": 91}, \"steps\": []}");
        // Three JSON layers nest here. The Java literal \\\\\\\" becomes \\\" in the script, then
        // \" in the args string, then " inside the data string.
        String save = "{\"event\": \"EVENT_SAVE\", \"args\": \"{\\\"data\\\":\\\"{\\\\\\\"number\\\\\\\":\\\\\\\"UM1\\\\\\\",\\\\\\\"modelId\\\\\\\":\\\\\\\"1\\\\\\\",\\\\\\\"name\\\\\\\":\\\\\\\"U\\\\\\\"}\\\"}\"}";
        String out = BaseData.text(host.step(save));
        assertTrue(out, out.contains("已启用的模型不允许保存。"));
        // While the model is enabled, the refused save emits nothing for epbs_integratedmode.
        assertTrue(out, !out.contains("epbs_integratedmode"));
        // The disable runs in the same Host, so the next save of the same payload sees enable "0"
        // and goes through.
        host.step("{\"item\": \"disable\", \"on\": \"toolbarap\"}");
        out = BaseData.text(host.step(save));
        assertTrue(out, !out.contains("已启用的模型不允许保存。"));
        assertTrue(out, out.contains("\"entity\":\"epbs_integratedmode\""));
    }
}
