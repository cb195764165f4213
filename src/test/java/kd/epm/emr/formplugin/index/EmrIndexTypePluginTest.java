/*
 * Saves a new indicator type under root type 71 through three attempts. A number with a space and
 * a "!" is refused by the number rule, and the existing number ROOT is refused as a duplicate.
 * Finally FIN is stored, and the stored row is then read back by number.
 */
package kd.epm.emr.formplugin.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** An indicator type is saved under its parent with its path; a bad or repeated number is refused. */
public class EmrIndexTypePluginTest {

    @Test
    public void badAndRepeatedNumbersAreRefusedThenTheTypeIsSaved() {
        // Root 71 and its child 72 already exist in model 1; the new type's parent 71 comes from
        // the page parameters.
        String types = "\"emr_index_type\": [{\"id\": 71, \"number\": \"ROOT\", \"name\": \"All indicators\", \"model\": 1, \"longnumber\": \"71\"},"
                + "{\"id\": 72, \"number\": \"OPS\", \"name\": \"Operations\", \"model\": 1, \"longnumber\": \"71!72\", \"parent\": {\"$ref\": \"emr_index_type\", \"id\": 71}}]";
        Host host = BaseData.run(BaseData.script(types, "emr_index_type", "\"status\": \"ADDNEW\", \"KEY_MODEL_ID\": \"1\", \"parent\": \"71\"",
                "{\"set\": \"number\", \"value\": \"bad number!\"}, {\"op\": \"save\"},"
                        + "{\"set\": \"number\", \"value\": \"ROOT\"}, {\"op\": \"save\"},"
                        + "{\"set\": \"number\", \"value\": \"FIN\"}, {\"set\": \"name\", \"value\": \"Finance\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("编码只能由字母"));
        assertTrue(out, out.contains("”ROOT“编码重复。"));
        DynamicObject saved = QueryServiceHelper.queryOne("emr_index_type", "id,longnumber,parent,model", new QFilter[]{new QFilter("number", "=", "FIN")});
        // The test expects the stored path "71!71" and parent 71.
        assertEquals("71!71", saved.getString("longnumber"));
        assertEquals(71L, saved.getLong("parent"));
        // After the successful save the page returns to its caller.
        assertTrue(out, out.contains("\"change\":\"return\""));
    }
}
