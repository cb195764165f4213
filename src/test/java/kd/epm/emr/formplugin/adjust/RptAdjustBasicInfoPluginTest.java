package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J38: the basic info of a new adjustment gets a new number; a malformed number and a missing process are refused. */
public class RptAdjustBasicInfoPluginTest {

    static Host open() {
        return AdjustData.run(AdjustData.ADJUSTS + ", \"emr_adjust_basicinfo\": [{\"id\": 1, \"number\": \"x\", \"name\": {\"zh_CN\": \"x\"}, \"description\": \"x\"}]",
                "emr_adjust_basicinfo", "\"KEY_MODEL_ID\": 1, \"model\": 1, \"bizmodel\": 31, \"scenario\": 502, \"year\": 202, \"period\": 302", "");
    }

    @Test
    public void aNewAdjustmentGetsANumber() {
        Host host = open();
        BaseData.assertNoException(host);
        String number = (String) host.getView().getModel().getValue("number");
        assertTrue(number, number.matches("TZ\\d{8}0001"));
    }

    @Test
    public void malformedNumberAndMissingProcessAreRefused() {
        Host host = open();
        host.step("{\"set\": \"number\", \"value\": \"_bad\"}");
        host.step("{\"click\": \"btnok\"}");
        host.step("{\"set\": \"number\", \"value\": \"ADJ09\"}");
        host.getView().getModel().setValue("name", new LocaleString("New adjustment"));
        host.step("{\"click\": \"btnok\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("模板编码不可包含"));
        assertTrue(out, out.contains("过程不能为空。"));
    }
}
