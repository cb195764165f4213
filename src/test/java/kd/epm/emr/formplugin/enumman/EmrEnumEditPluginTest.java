/*
 * Drives the enumeration pages through a scripted host. A new enumeration is saved from the menu's
 * list page, and two values are then added to it one at a time. The test checks both the stored
 * value rows and what the model's enum cache returns. The enumeration id is looked up by number
 * after the first run, so every later step depends on that save having succeeded.
 */
package kd.epm.emr.formplugin.enumman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import standin.Host;

/** An enumeration and its values are saved through their edit forms and read back by the model's enum cache. */
public class EmrEnumEditPluginTest {

    @Test
    public void anEnumWithTwoValues() {
        // from the enumeration list of the menu: a new enumeration, then two values added to it
        Host host = BaseData.run(BaseData.script("", "emr_enummanager", "",
                "{\"set\": \"model\", \"value\": 1}, {\"item\": \"btn_new\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"COLOR\"},"
                        + " {\"set\": \"name\", \"value\": \"Colour\"}, {\"set\": \"selecttype\", \"value\": \"2\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        // The new enumeration is found by its number COLOR; if the first save failed, queryOne has
        // no row and the failure shows up here as an exception.
        long enumId = QueryServiceHelper.queryOne("emr_enumitem", "id", new QFilter[]{new QFilter("number", "=", "COLOR")}).getLong("id");
        for (String value : new String[]{"RED", "BLUE"}) {
            // Each value starts from the list page again, addressed by form, with the saved
            // enumeration selected so the added value belongs to it.
            host.step("{\"form\": \"emr_enummanager\", \"select\": [" + enumId + "]}");
            host.step("{\"form\": \"emr_enummanager\", \"item\": \"btn_addvalue\", \"on\": \"toolbarap\"}");
            host.step("{\"set\": \"number\", \"value\": \"" + value + "\"}");
            host.step("{\"set\": \"name\", \"value\": \"" + value.toLowerCase() + "\"}");
            host.step("{\"op\": \"save\"}");
        }
        BaseData.assertNoException(host);
        // Both values are counted under the enumeration and model 1, so each saved value must
        // carry the model chosen on the list page.
        assertEquals(2, QueryServiceHelper.query("emr_enum_val", "id", new QFilter[]{new QFilter("enumitemid", "=", enumId), new QFilter("model", "=", 1L)}).size());
        assertNotNull(EpbsEnumCacheHelper.getEnumBean(1L, enumId, "BLUE"));
        // The select type "2" set before the first save must come back unchanged through the
        // cache.
        assertEquals("2", EpbsEnumCacheHelper.get(1L, enumId).getEnum().getSelectType());
    }
}
