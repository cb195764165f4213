package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J38: the basic info of a new adjustment gets a new number; a malformed number and a missing process are refused. */
public class RptAdjustBasicInfoPluginTest {

    /** Opened as the adjustment list opens it: model and business model as Long. */
    static Host open() {
        Host host = AdjustData.run(AdjustData.ADJUSTS + ", \"emr_adjust_basicinfo\": [{\"id\": 1, \"number\": \"x\", \"name\": {\"zh_CN\": \"x\"}, \"description\": \"x\"}], "
                + AdjustMutexLockAndProgressTest.LOCKS, "emr_adjustmutilocklist", "", "");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("emr_adjust_basicinfo");
        p.setCustomParam("KEY_MODEL_ID", 1L);
        p.setCustomParam("model", 1L);
        p.setCustomParam("bizmodel", 31L);
        p.setCustomParam("scenario", 502L);
        host.getView().showForm(p);
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if ("emr_adjust_basicinfo".equals(v.getFormShowParameter().getFormId())) {
                info = v;
            }
        }
        return host;
    }

    static kd.bos.form.IFormView info;

    @Test
    public void aNewAdjustmentGetsANumber() {
        Host host = open();
        BaseData.assertNoException(host);
        String number = (String) info.getModel().getValue("number");
        assertTrue(number, number.matches("TZ\\d{8}0001"));
    }

    @Test
    public void malformedNumberAndMissingProcessAreRefused() {
        Host host = open();
        info.getModel().setValue("number", "_bad");
        host.step("{\"click\": \"btnok\", \"form\": \"emr_adjust_basicinfo\"}");
        info.getModel().setValue("number", "ADJ09");
        info.getModel().setValue("name", new LocaleString("New adjustment"));
        host.step("{\"click\": \"btnok\", \"form\": \"emr_adjust_basicinfo\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("模板编码不可包含"));
        assertTrue(out, out.contains("过程不能为空。"));
    }
}
