package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J39: adjustment entries imported from Excel become new adjustments; an unknown member keeps the dialog open and saves nothing. */
public class EmrAdjustImportPluginTest {
    static final String[] HEAD = {"number(编码)", "name(名称)", "year(Year)", "period(Period)", "scenario(Scenario)", "belongsubject(所属组织)", "emr_entity(Entity)", "emr_currency(Currency)", "debit(借方)", "credit(贷方)"};

    /** The import dialog opened from a page (as the adjustment list opens it), the workbook uploaded, OK clicked. */
    static Host importing(String[]... rows) {
        Host host = AdjustData.run(AdjustMutexLockAndProgressTest.LOCKS, "emr_adjustmutilocklist", "", "");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("emr_import");
        p.addCustPlugin(kd.epm.emr.formplugin.adjust.export.EmrAdjustImportPlugin.class.getName());
        p.setCustomParam("modelId", 1L);
        p.setCustomParam("bizModelId", 31L);
        p.setCustomParam("KEY_MODEL_ID", 1L);
        host.getView().showForm(p);
        last = dialog(host);
        host.step(BaseData.upload("adjust.xlsx", "emr_import", rows));
        host.step("{\"click\": \"btnok\", \"form\": \"emr_import\"}");
        return host;
    }

    static kd.bos.form.IFormView last;

    static kd.bos.form.IFormView dialog(Host host) {
        for (kd.bos.form.IFormView v : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            if ("emr_import".equals(v.getFormShowParameter().getFormId())) {
                return v;
            }
        }
        throw new AssertionError("no import dialog");
    }

    @Test
    public void rowsBecomeAdjustments() {
        Host host = importing(HEAD, new String[]{"IMP01", "Imported", "FY2025", "M02", "Actual", "E01", "E01", "CNY", "100", ""},
                new String[]{"IMP01", "Imported", "FY2025", "M02", "Actual", "E01", "E02", "CNY", "", "100"}, new String[]{"IMP02", "Second", "FY2025", "M02", "Actual", "E02", "E01", "USD", "5", ""});
        String out = BaseData.text(host.getLines());
        DynamicObject[] heads = BusinessDataServiceHelper.load("emr_rptadjust", "number,status", new QFilter[]{new QFilter("bizmodel", "=", 31L)}, "number");
        assertEquals(out, 2, heads.length);
        assertEquals("IMP01", heads[0].getString("number"));
        DynamicObject[] entries = BusinessDataServiceHelper.load("emr_rptadjustentry", "emr_entity,debit", new QFilter[]{new QFilter("adjust", "=", heads[0].getPkValue())});
        assertEquals(2, entries.length);
        // the head is where the adjustment belongs, so the list shows it
        DynamicObject head = BusinessDataServiceHelper.loadSingle(heads[0].getPkValue(), "emr_rptadjust");
        assertEquals(203L, head.getDynamicObject("year") == null ? head.getLong("year") : head.getDynamicObject("year").getLong("id"));
        assertEquals("0", head.getString("linkcreatetype"));
        assertTrue(out, out.contains("导入成功。"));
        assertTrue(((kd.bos.mvc.form.FormView) last).isClosed());
    }

    @Test
    public void anUnknownMemberSavesNothing() {
        Host host = importing(HEAD, new String[]{"IMP03", "Bad", "FY2025", "M02", "Actual", "E01", "E99", "CNY", "1", ""});
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入失败"));
        assertFalse(((kd.bos.mvc.form.FormView) last).isClosed());
        assertEquals(0, BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[0]).length);
    }
}
