/*
 * Opens the entity structure member form for member 102 and clicks its currency F7 twice, before
 * and after dimension 14 is deleted. The first click must pass that dimension to the F7; the
 * second must be refused.
 */
package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The currency F7 of a member form is the member F7 of the model's currency dimension, refused when the model has none. */
public class EmrBaseMemberFormPluginTest {

    @Test
    public void currencyF7NeedsACurrencyDimension() {
        Host host = BaseData.run(BaseData.script("", "emr_structofentity", "\"pkId\": 102, \"KEY_MODEL_ID\": 1", "{\"f7\": \"currency\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The F7 parameters must name dimension 14, the currency dimension of model 1 in the
        // seeded data.
        assertTrue(out, out.contains("\"params\":{\"f7Parameter\":") && out.contains("\"dimension\":14"));
        // the mistake: the model loses its currency dimension
        DeleteServiceHelper.delete("epbs_dimension", new QFilter[]{new QFilter("id", "=", 14L)});
        // Stepping the same Host runs the F7 again on the open form, now against data without
        // dimension 14.
        out = BaseData.text(host.step("{\"form\": \"emr_structofentity\", \"f7\": \"currency\"}"));
        assertTrue(out, out.contains("体系内不存在币种维度"));
    }
}
