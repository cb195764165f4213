/*
 * Tests the change record rules of an entity member's form. Saving a member without records must
 * add the initial-add record, and the save is refused while the member has no date to use as the
 * effective date. A new record row whose change type has the same direction as the row before it
 * must be refused, and its type must be cleared.
 */
package kd.epm.emr.formplugin.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * An entity member gets its initial-add change record when it has none; a change record added
 * (newentry, bound to the records grid) that repeats the previous record's direction is refused and cleared.
 */
public class EmrEntityMemberFormPluginTest {

    /**
     * IN001 and IN002 both have change "1", so they share a direction, while OUT001 has change
     * "2". dseq sets their order.
     */
    private static final String TYPES = "\"emr_invchangetype\": ["
            + "{\"id\": 95, \"number\": \"IN001\", \"name\": \"Initial add\", \"model\": 1, \"change\": \"1\", \"isdefault\": true, \"enable\": \"1\", \"dseq\": 1},"
            + "{\"id\": 98, \"number\": \"IN002\", \"name\": \"Add\", \"model\": 1, \"change\": \"1\", \"isdefault\": true, \"enable\": \"1\", \"dseq\": 2},"
            + "{\"id\": 96, \"number\": \"OUT001\", \"name\": \"Disposal\", \"model\": 1, \"change\": \"2\", \"isdefault\": true, \"enable\": \"1\", \"dseq\": 4}]";

    @Test
    public void aMemberWithoutRecordsGetsTheInitialAdd() {
        // Opens E02 (pkId 103), which has no change records, and saves it.
        String script = BaseData.script(TYPES, "emr_structofentity", "\"pkId\": 103, \"viewId\": 41, \"model\": 1", "{\"op\": \"save\"}");
        // Without a creation time the new record has no effective date and the save is refused.
        Host host = BaseData.run(script);
        assertTrue(BaseData.text(host.getLines()).contains("生效日期不允许为空。"));
        // The replace adds a createtime to E02's seeded row. It matches only if that exact name
        // text is present in the script.
        host = BaseData.run(script.replace("\"name\": \"Entity 02\",", "\"name\": \"Entity 02\", \"createtime\": \"2024-03-01\","));
        BaseData.assertNoException(host);
        DynamicObject member = BusinessDataServiceHelper.loadSingle(103L, "emr_structofentity");
        // Exactly one record is added, and its type is IN001.
        assertEquals(1, member.getDynamicObjectCollection("bizchangerds").size());
        assertEquals("IN001", member.getDynamicObjectCollection("bizchangerds").get(0).getDynamicObject("changetype").getString("number"));
    }

    @Test
    public void twoAddsInARowAreRefused() {
        // newentry adds row 1 below E01's existing row 0. Row 1 is then given IN002 (98).
        String script = BaseData.script(TYPES, "emr_structofentity", "\"pkId\": 102, \"viewId\": 41, \"model\": 1",
                "{\"op\": \"newentry\"}, {\"set\": \"changetype\", \"value\": 98, \"row\": 1, \"entry\": \"bizchangerds\"}");
        // The replace gives E01 one IN001 record with an effective date, so row 0's direction is
        // "1".
        script = script.replace("{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1}",
                "{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1, \"bizchangerds\": ["
                        + "{\"changetype\": {\"$ref\": \"emr_invchangetype\", \"id\": 95}, \"bizeffdate\": \"2024-01-01\"}]}");
        Host host = BaseData.run(script);
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Row 1, IN002 with direction "1", follows row 0, IN001 with direction "1", so the
        // direction repeats and the change is refused.
        assertTrue(out, out.contains("变更方向相同"));
        // The refused change type is set back to null on row 1.
        assertEquals(null, host.getView().getModel().getValue("changetype", 1));
    }
}
