package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J38: the catalog list creates the business model's root catalog and saves a new catalog under it; an empty number is refused. */
public class EmrAdjustCatalogListPluginTest {
    // the page's fields: number, name and the two dimension grids
    static final String PAGE = "\"emr_adjustcataloglist_new\": [{\"id\": 1, \"number\": \"x\", \"name\": {\"zh_CN\": \"x\"},"
            + " \"comentryentity\": [{\"id\": 2, \"cdimid\": 0, \"cname\": \"x\", \"defaultvalue\": \"x\", \"showvalue\": \"x\"}],"
            + " \"spreadentryentity\": [{\"id\": 3, \"sdimid\": 0, \"sname\": \"x\"}]}]";

    static Host open() {
        return AdjustData.run(PAGE, "emr_adjustcataloglist_new", "\"KEY_MODEL_ID\": 1, \"bizModelId\": 31", "");
    }

    private static DynamicObject[] catalogs() {
        return BusinessDataServiceHelper.load("emr_adjustcatalog_new", "number,parent", new QFilter[]{new QFilter("bizmodel", "=", 31L)}, "number");
    }

    @Test
    public void savesANewCatalogUnderTheRoot() {
        Host host = open();
        assertEquals(1, catalogs().length);
        host.step("{\"click\": \"addsub\"}");
        host.step("{\"set\": \"number\", \"value\": \"C01\"}");
        host.getView().getModel().setValue("name", new LocaleString("Catalog 1"));
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\"}");
        DynamicObject[] all = catalogs();
        String out = BaseData.text(host.getLines());
        assertEquals(out, 2, all.length);
        assertEquals("C01", all[0].getString("number"));
    }

    @Test
    public void anEmptyNumberIsRefused() {
        Host host = open();
        host.step("{\"click\": \"addsub\"}");
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编码不能为空。"));
        assertEquals(1, catalogs().length);
    }
}
