/*
 * Saves a new exchange rate scheme from the maintenance page and reads back its layout. It then
 * opens the scheme's edit page on that record in a second host and moves a list field to the
 * filters. The second host relies on the record saved through the first one, found by its number
 * RS1.
 */
package kd.epm.emr.formplugin.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.JSONUtils;
import standin.Host;

/** An exchange rate scheme is saved with its layout, then edited by moving a list field to the filters. */
public class ExchangeRateSchemeEditPluginTest {

    @Test
    public void saveThenMoveAFieldToTheFilters() {
        // a new scheme from the rate maintenance page: the default layout (year, period / source, target)
        Host host = BaseData.run(BaseData.script("", "emr_exchangeratemaintain", "",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"click\": \"btnadd\"},"
                        + "{\"set\": \"number\", \"value\": \"bad number\"}, {\"set\": \"name\", \"value\": {\"zh_CN\": \"Month end rates\"}},"
                        + "{\"click\": \"bar_save\"}, {\"set\": \"number\", \"value\": \"RS1\"}, {\"click\": \"bar_save\"}"));
        // The first save, with "bad number", must be refused before the second save, with RS1,
        // goes through.
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("不符合要求"));
        DynamicObject scheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number,name,layout,model,domain",
                new QFilter[]{new QFilter("number", "=", "RS1")});
        // The layout is stored as JSON text and parsed into ExchangeRateLayOutPageVo for the
        // checks.
        ExchangeRateLayOutPageVo layout = JSONUtils.parse(scheme.getString("layout"), ExchangeRateLayOutPageVo.class);
        assertEquals("[year, period]", layout.getFilterFieldsList().toString());
        assertEquals("[source, target]", layout.getListFieldsList().toString());
        // The domain 21 chosen on the maintenance page is stored with the scheme.
        assertEquals(21L, scheme.getLong("domain"));

        // the scheme edited: source moves to the filters
        Host edit = Host.run("{\"form\": \"emr_exchangerateplan_edit\", \"params\": {\"status\": \"EDIT\", \"model\": 1, \"domain\": 21, \"id\": "
                + scheme.getLong("id") + "}, \"steps\": []}");
        // The two list rows loaded are source and target, in layout order.
        assertEquals(2, edit.getView().getModel().getEntryRowCount("list_entity"));
        edit.step("{\"select\": [0], \"on\": \"list_entity\"}");
        // Row 0, source, is moved from the list to the filters, where it is appended after year
        // and period.
        edit.step("{\"click\": \"to_filter\"}");
        edit.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"Month end rates 2\"}}");
        edit.step("{\"click\": \"bar_save\"}");
        BaseData.assertNoException(edit);
        scheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,name,layout", new QFilter[]{new QFilter("number", "=", "RS1")});
        layout = JSONUtils.parse(scheme.getString("layout"), ExchangeRateLayOutPageVo.class);
        assertEquals("[year, period, source]", layout.getFilterFieldsList().toString());
        assertEquals("[target]", layout.getListFieldsList().toString());
        // The name was set as a zh_CN value, and String.valueOf of the stored name must give its
        // text.
        assertEquals("Month end rates 2", String.valueOf(scheme.get("name")));
    }
}
