package kd.epm.emr.formplugin.memberf7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import standin.Host;

/** J04: the adapter builds the member F7 parameter of a model and dimension number and opens the multi-select F8 on it. */
public class EmrMemberF7AdaptTest {

    @Test
    public void theAdapterOpensTheF8ForTheDimension() {
        Host host = BaseData.run(BaseData.script("", "kd.epm.emr.formplugin.memberf7.EmrMemberF7Adapt", "\"modelId\": 1, \"dimNumber\": \"Currency\"", ""));
        EmrMemberF7Adapt adapt = (EmrMemberF7Adapt) host.getView().getPlugInProxy().getPlugIns().get(0);
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("dimNumber", "Currency");
        MemberF7Parameter param = adapt.createMemberF7Param(params);
        assertTrue(param instanceof EmrMemberF7Parameter);
        assertEquals(Long.valueOf(14L), param.getDimensionId());
        adapt.openMultiF7(param, "currencies");
        List<String> lines = host.step("{\"node\": \"403\", \"on\": \"lefttree\"}");
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"formId\":\"epbs_memberf8\"") && out.contains("\"callBack\":\"currencies\""));
        assertTrue(lines.toString(), lines.toString().contains("nodeClick"));
    }
}
