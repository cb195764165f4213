/*
 * Checks the change type settings that the dimension manager opens for model 1. Two custom types
 * are seeded: CUS1, which nothing uses, and CUS2, which entity E01 references through a change
 * record. The script first tries to delete CUS2, which must be refused, and then deletes CUS1
 * after the confirm. It then reorders the sort grid and saves. The asserts read the stored rows
 * and dseq values back through QueryServiceHelper.
 */
package kd.epm.emr.formplugin.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The change type list gets the preset types; a type an entity uses is kept, a free one is deleted after the confirm. */
public class EmrInvChangeTypeListPluginTest {

    /**
     * One scripted run covers a refused delete, an accepted delete and a saved sort order, so a
     * step that fails early changes what the later asserts see.
     */
    @Test
    public void presetsAppearAndOnlyAnUnusedTypeIsDeleted() {
        // CUS1 (id 95) is an inbound type, with change "1", and CUS2 (id 96) is an outbound type,
        // with change "2". Their dseq values of 6 and 7 place them after the preset types.
        String extra = "\"emr_invchangetype\": ["
                + "{\"id\": 95, \"number\": \"CUS1\", \"name\": \"Custom\", \"model\": 1, \"change\": \"1\", \"isdefault\": false, \"enable\": \"1\", \"dseq\": 6},"
                + "{\"id\": 96, \"number\": \"CUS2\", \"name\": \"Used custom\", \"model\": 1, \"change\": \"2\", \"isdefault\": false, \"enable\": \"1\", \"dseq\": 7}]";
        // the change type settings of model 1, opened from the dimension manager
        String data = BaseData.script(extra, "emr_dimension", "",
                "{\"set\": \"model\", \"value\": 1}, {\"item\": \"btn_ctset\", \"on\": \"toolbarap\"}, {\"select\": [96]}, {\"item\": \"bar_del\", \"on\": \"advcontoolbarap\"},"
                        + "{\"select\": [95]}, {\"item\": \"bar_del\", \"on\": \"advcontoolbarap\"}, {\"answer\": \"Yes\"},"
                        + "{\"tab\": \"orderlist\", \"on\": \"tabap\"},"
                        + "{\"moveUp\": 4, \"on\": \"changetypesortset\"}, {\"click\": \"btnok\"}");
        // Entity E01 has a change record of type CUS2.
        data = data.replace("{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1}",
                "{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"dimension\": 11, \"parent\": 101, \"view\": 41, \"model\": 1,"
                        + " \"bizchangerds\": [{\"changetype\": {\"$ref\": \"emr_invchangetype\", \"id\": 96}}]}");
        Host host = BaseData.run(data);
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // After CUS1 is deleted, exactly six rows of model 1 remain, and CUS2 is among them.
        assertEquals(6, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size());
        // This is the refusal for deleting CUS2, because entity member E01 still references it.
        assertTrue(out, out.contains("变更类型已被主体成员引用，不允许删除。"));
        // This is the success message for deleting CUS1, which appears only after the answer "Yes"
        // to the confirm.
        assertTrue(out, out.contains("删除成功。"));
        assertFalse(QueryServiceHelper.exists("emr_invchangetype", new QFilter[]{new QFilter("id", "=", 95L)}));
        assertTrue(QueryServiceHelper.exists("emr_invchangetype", new QFilter[]{new QFilter("id", "=", 96L)}));
        // The save message comes from the btnok click on the sort tab.
        assertTrue(out, out.contains("保存成功。"));
        // The sort grid lists the types the model takes into its sort (not the initial add): IN002 first; CUS2,
        // moved up one row, comes before OUT002.
        assertEquals(1, QueryServiceHelper.queryOne("emr_invchangetype", "dseq", new QFilter[]{new QFilter("number", "=", "IN002")}).getInt("dseq"));
        assertEquals(4, QueryServiceHelper.queryOne("emr_invchangetype", "dseq", new QFilter[]{new QFilter("number", "=", "CUS2")}).getInt("dseq"));
        assertEquals(5, QueryServiceHelper.queryOne("emr_invchangetype", "dseq", new QFilter[]{new QFilter("number", "=", "OUT002")}).getInt("dseq"));
    }
}
