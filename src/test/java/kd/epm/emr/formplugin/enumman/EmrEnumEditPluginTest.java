package kd.epm.emr.formplugin.enumman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import standin.Host;

/** J07: an enumeration and its values are saved through their edit forms and read back by the model's enum cache. */
public class EmrEnumEditPluginTest {

    @Test
    public void anEnumWithTwoValues() {
        Host item = BaseData.run(BaseData.script("", "emr_enumitem", "\"status\": \"ADDNEW\"",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"number\", \"value\": \"COLOR\"}, {\"set\": \"name\", \"value\": \"Colour\"},"
                        + " {\"set\": \"selecttype\", \"value\": \"2\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(item);
        long enumId = QueryServiceHelper.queryOne("emr_enumitem", "id", new QFilter[]{new QFilter("number", "=", "COLOR")}).getLong("id");
        for (String value : new String[]{"RED", "BLUE"}) {
            Host v = Host.run("{\"form\": \"emr_enum_val\", \"params\": {\"status\": \"ADDNEW\"}, \"steps\": ["
                    + "{\"set\": \"enumitemid\", \"value\": " + enumId + "}, {\"set\": \"number\", \"value\": \"" + value + "\"},"
                    + " {\"set\": \"name\", \"value\": \"" + value.toLowerCase() + "\"}, {\"op\": \"save\"}]}");
            BaseData.assertNoException(v);
        }
        assertEquals(2, QueryServiceHelper.query("emr_enum_val", "id", new QFilter[]{new QFilter("enumitemid", "=", enumId)}).size());
        assertNotNull(EpbsEnumCacheHelper.getEnumBean(1L, enumId, "BLUE"));
        assertEquals("2", EpbsEnumCacheHelper.get(1L, enumId).getEnum().getSelectType());
    }
}
