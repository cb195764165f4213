package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J38: copy adjustments into another period from the copy-from page; no selection only shows a tip. */
public class EmrAdjustCopyFromPluginTest {

    static Host copy(String steps) {
        return AdjustData.run(AdjustData.ADJUSTS, "emr_reportadjustcopyfrom",
                "\"KEY_MODEL_ID\": 1, \"key_operationcontext\": \"" + AdjustData.ctx() + "\"", steps);
    }

    @Test
    public void copiesTheSelectedAdjustmentsIntoThePeriod() {
        Host host = copy("{\"select\": [7001, 7002], \"on\": \"billlistap\"}, {\"item\": \"btn_copynocheck\", \"on\": \"toolbarap\", \"form\": \"emr_reportadjustcopyfrom\"}");
        String out = BaseData.text(host.getLines());
        DynamicObject[] copies = BusinessDataServiceHelper.load("emr_rptadjust", "number,period,status", new QFilter[]{new QFilter("period", "=", 303L)});
        assertEquals(out, 2, copies.length);
        assertEquals("A", copies[0].getString("status"));
        assertTrue(out, out.contains("emr_adjustoperprogress"));
    }

    @Test
    public void noSelectionShowsATip() {
        Host host = copy("{\"item\": \"btn_copy\", \"on\": \"toolbarap\", \"form\": \"emr_reportadjustcopyfrom\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择要操作的数据。"));
    }
}
