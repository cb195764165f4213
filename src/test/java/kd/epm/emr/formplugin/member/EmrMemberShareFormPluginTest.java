/*
 * Tests sharing an entity member. The path runs from the dimension manager to E01's member form
 * (102) and then to its share form, where E03's id 103 is set as the new parent. The share must
 * close its form and store one record that has isshare set, refmember set to 102 and parent set to
 * 103. The stored record's first change record must use IN001, the only change type seeded.
 */
package kd.epm.emr.formplugin.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Sharing entity E01 under E02 stores a shared copy that gets the initial-add change record. */
public class EmrMemberShareFormPluginTest {

    /**
     * The script opens the member list of dimension 11 and starts modify on row 102. btn_share is
     * clicked on that member form.
     */
    @Test
    public void aSharedEntityMemberGetsTheInitialAdd() {
        // the dimension manager's member list of Entity: E01's member form, then its share form
        String script = BaseData.script("\"emr_invchangetype\": [{\"id\": 95, \"number\": \"IN001\", \"name\": \"Initial add\", \"model\": 1, \"change\": \"1\"}]",
                "emr_dimension", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [11]}, {\"item\": \"btn_members\", \"on\": \"toolbarap\"},"
                        + "{\"form\": \"bos_list\", \"select\": [102]}, {\"op\": \"modify\"}, {\"item\": \"btn_share\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"parent\", \"value\": 103}, {\"click\": \"btnok\"}");
        Host host = BaseData.run(script);
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // btnok closes the share form once the share is stored.
        assertTrue(out, out.contains("\"change\":\"close\""));
        DynamicObject[] shares = BusinessDataServiceHelper.load("emr_structofentity", "id,parent,refmember,bizchangerds",
                new QFilter[]{new QFilter("isshare", "=", true)});
        // Only one stored member has isshare set, so E01 has exactly one shared copy.
        assertEquals(1, shares.length);
        assertEquals(102L, shares[0].getLong("refmember"));
        assertEquals(103L, shares[0].getLong("parent"));
        // The copy's first change record uses IN001, the only change type seeded for model 1.
        assertEquals("IN001", shares[0].getDynamicObjectCollection("bizchangerds").get(0).getDynamicObject("changetype").getString("number"));
    }
}
