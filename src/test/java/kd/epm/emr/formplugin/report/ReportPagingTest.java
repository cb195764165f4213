package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.util.EventObject;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import standin.Host;

/** J27: the paging pop-up of a float area, opened by a stand-in report page that shows the page it is asked for. */
public class ReportPagingTest {

    /** Test scaffolding: the report page's side of paging (opens the pop-up, shows the page asked for). */
    public static class Opener extends AbstractFormPlugin implements IConsumerService<Object, Object> {
        @Override
        public void initialize() {
            getView().addService(IConsumerService.class, this);
        }

        @Override
        public void afterBindData(EventObject e) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("emr_report_paging");
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParam("area_a_p_s", getView().getFormShowParameter().getCustomParam("area_a_p_s"));
            getView().showForm(p);
        }

        @Override
        public EpbsOperationResult receiveMessage(IContext<Object> context) {
            AreaPageResult r = (AreaPageResult) context.getData();
            getView().showMessage("page " + r.getCurrentPage() + " of " + r.getPageSize());
            return new EpbsOperationResult();
        }
    }

    @Test
    public void thePagesOfAFloatAreaAreTurned() {
        AreaPageResult page = new AreaPageResult("A1", 10, 45);
        page.setCurrentPage(1);
        Host host = BaseData.run(BaseData.script("", Opener.class.getName(), "\"area_a_p_s\": \"" + ObjectSerialUtil.toByteSerialized(page) + "\"",
                "{\"click\": \"next_v\"}, {\"click\": \"last_v\"}, {\"click\": \"first_v\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"keys\":[\"btn_next\",\"btn_last\"],\"value\":true"));
        assertTrue(out, out.contains("page 2 of 10"));
        assertTrue(out, out.contains("page 5 of 10"));
        // first_v on the page shown (1) asks for nothing
        assertTrue(out, !out.contains("page 1 of 10"));
    }
}
