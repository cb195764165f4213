package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J38: the list's catalog page saves a new catalog under the root, keeping the root's dimensions; an empty number is refused. */
public class EmrAdjustCatalogListPluginTest {
    private static final String PAGE = ", \"form\": \"emr_adjustcataloglist_new\"";

    @Test
    public void aNewCatalogIsSavedUnderTheRoot() {
        Host host = AdjustData.list("", "{\"item\": \"btn_adjustcatalogset\", \"on\": \"toolbarap\"}, {\"click\": \"addsub\"" + PAGE + "},"
                + " {\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}, {\"set\": \"number\", \"value\": \"C01\"" + PAGE + "},"
                + " {\"set\": \"name\", \"value\": {\"zh_CN\": \"Catalog 1\"}" + PAGE + "}, {\"item\": \"btn_save\", \"on\": \"toolbarap\"" + PAGE + "}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编码不能为空。"));
        assertTrue(out, out.contains("保存成功。"));
        DynamicObject[] all = BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,parent,dimset", new QFilter[]{new QFilter("bizmodel", "=", 31L)}, "number");
        assertEquals(2, all.length);
        assertEquals("C01", all[0].getString("number"));
        assertEquals(2, all[0].getDynamicObjectCollection("dimset").size());
    }
}
