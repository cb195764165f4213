package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J02: the dimension manager of the menu shows its icons and opens the change type settings of the chosen model only. */
public class EmrDimensionManagerListPluginTest {

    @Test
    public void changeTypeSettingsNeedAModel() {
        Host host = BaseData.run(BaseData.script("\"emr_dimension\": [{\"id\": 900, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}}]",
                "emr_dimension", "", "{\"item\": \"btn_ctset\", \"on\": \"toolbarap\"}, {\"set\": \"model\", \"value\": 1},"
                        + " {\"item\": \"btn_ctset\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"keys\":[\"icon\"],\"value\":true"));
        assertTrue(out, out.contains("请先选择“体系”。"));
        assertTrue(out, out.contains("\"formId\":\"emr_invchangetypelist\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"params\":{\"KEY_MODEL_ID\":1}"));
        assertEquals(5, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size());
    }
}
