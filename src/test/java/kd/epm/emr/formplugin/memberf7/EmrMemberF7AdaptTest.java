/*
 * Tests the member F7 adapter page, which is given a model id and a dimension number. It must open
 * epbs_memberf8 for that dimension with the callback memberf7adapt, and close itself once the
 * picks come back.
 */
package kd.epm.emr.formplugin.memberf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The member F7 adapter page opens the app's member F8 of the dimension it is given and hands the picks back. */
public class EmrMemberF7AdaptTest {

    @Test
    public void theAdapterOpensTheF8ForTheDimension() {
        // The dimension is given by number, Currency, and the steps pick node 403 in the F8 tree.
        Host host = BaseData.run(BaseData.script("", "emr_memberf7adapt", "\"modelId\": 1, \"dimNumber\": \"Currency\"",
                "{\"node\": \"403\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The F8 receives dimension 14, the id behind the number Currency, and returns its picks
        // through the memberf7adapt callback.
        assertTrue(out, out.contains("\"formId\":\"epbs_memberf8\"") && out.contains("\"callBack\":\"memberf7adapt\"") && out.contains("\"dimension\":14"));
        // A close change for emr_memberf7adapt shows that the adapter closes after the F8 returns.
        assertTrue(out, out.contains("\"form\":\"emr_memberf7adapt\"") && out.contains("\"change\":\"close\",\"form\":\"emr_memberf7adapt\""));
    }
}
