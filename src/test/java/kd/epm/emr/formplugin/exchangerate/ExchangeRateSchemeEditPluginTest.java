package kd.epm.emr.formplugin.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.JSONUtils;
import standin.Host;

/** J10: an exchange rate scheme is saved with its layout, then edited by moving a list field to the filters. */
public class ExchangeRateSchemeEditPluginTest {

    private static void row(Host host, String entry, String field, String code) {
        DynamicObjectCollection rows = host.getView().getModel().getEntryEntity(entry);
        DynamicObject r = rows.addNew();
        r.set(field, code);
        r.set(field + "_value", code);
    }

    @Test
    public void saveThenMoveAFieldToTheFilters() {
        Host host = BaseData.run(BaseData.script("", "emr_exchangerateplan_edit", "\"status\": \"ADDNEW\", \"model\": 1, \"domain\": 21",
                "{\"set\": \"number\", \"value\": \"bad number\"}"));
        OrmLocaleValue name = new OrmLocaleValue();
        name.setLocaleValue("Month end rates");
        host.getView().getModel().setValue("name", name);
        String out = BaseData.text(host.step("{\"click\": \"bar_save\"}"));
        assertTrue(out, out.contains("不符合要求"));
        host.step("{\"set\": \"number\", \"value\": \"RS1\"}");
        out = BaseData.text(host.step("{\"click\": \"bar_save\"}"));
        assertTrue(out, out.contains("至少保留一条记录"));
        row(host, "filter_entity", "filter_field", "year");
        row(host, "list_entity", "list_field", "period");
        row(host, "list_entity", "list_field", "source");
        row(host, "list_entity", "list_field", "target");
        host.step("{\"click\": \"bar_save\"}");
        BaseData.assertNoException(host);
        DynamicObject scheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number,name,layout,model,domain",
                new QFilter[]{new QFilter("number", "=", "RS1")});
        ExchangeRateLayOutPageVo layout = JSONUtils.parse(scheme.getString("layout"), ExchangeRateLayOutPageVo.class);
        assertEquals("[year]", layout.getFilterFieldsList().toString());
        assertEquals("[period, source, target]", layout.getListFieldsList().toString());

        Host edit = Host.run("{\"form\": \"emr_exchangerateplan_edit\", \"params\": {\"status\": \"EDIT\", \"model\": 1, \"domain\": 21, \"id\": "
                + scheme.getLong("id") + "}, \"steps\": []}");
        assertEquals(3, edit.getView().getModel().getEntryRowCount("list_entity"));
        edit.step("{\"select\": [0], \"on\": \"list_entity\"}");
        edit.step("{\"click\": \"to_filter\"}");
        OrmLocaleValue newName = new OrmLocaleValue();
        newName.setLocaleValue("Month end rates 2");
        edit.getView().getModel().setValue("name", newName);
        edit.step("{\"click\": \"bar_save\"}");
        BaseData.assertNoException(edit);
        scheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,name,layout", new QFilter[]{new QFilter("number", "=", "RS1")});
        layout = JSONUtils.parse(scheme.getString("layout"), ExchangeRateLayOutPageVo.class);
        assertEquals("[year, period]", layout.getFilterFieldsList().toString());
        assertEquals("Month end rates 2", String.valueOf(scheme.get("name")));
    }
}
