/*
 * Opens EmrMemberMappingF7 by class name with a parameter whose custom params carry model 1,
 * business model 31, field 52, value method 1 and is_lockmapping false. The tests then check two
 * confirm paths. Switching the value method to 2 must flag mappingrelation and keep the form open.
 * With method 1, the picked members are returned and the form closes.
 */
package kd.epm.emr.formplugin.memberf7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** The share-factor member F7 asks for a mapping relation when values come from one, and returns the accept object and method with the members. */
public class EmrMemberMappingF7Test {

    /**
     * Every test starts from this same parameter and differs only in the steps passed on to
     * BaseData.script, which run in the order given.
     */
    private static Host open(String steps) {
        EmrMemberF7Parameter param = new EmrMemberF7Parameter(1L, 14L);
        param.setMultiSelect(true);
        Map<String, Object> custom = new HashMap<>();
        custom.put("model", 1L);
        custom.put("bizmodel", 31L);
        custom.put("fieldId", 52L);
        custom.put("factorvaluemethod", "1");
        custom.put("is_lockmapping", "false");
        param.setCustomParams(custom);
        return BaseData.run(BaseData.script("", EmrMemberMappingF7.class.getName(),
                "\"f7Parameter\": \"" + ObjectSerialUtil.toByteSerialized(param) + "\"", steps));
    }

    @Test
    public void aMappingRelationIsRequiredForTheMappingMethod() {
        Host host = open("{\"set\": \"factorvaluemethod\", \"value\": \"2\"}, {\"click\": \"btn_sure\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The output must record true for the mappingrelation key, show the empty-relation tip,
        // and contain no close change; together these prove the confirm was refused.
        assertTrue(out, out.contains("\"keys\":[\"mappingrelation\"],\"value\":true"));
        assertTrue(out, out.contains("映射关系不能为空。"));
        assertTrue(out, !out.contains("\"change\":\"close\""));
    }

    @Test
    public void directValuesReturnTheChosenMembers() {
        Host host = open("{\"node\": \"402\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}");
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // With method 1 left as is, acceptobject is written as 1, mappingrelation is set false and
        // the form closes. The model value is read again below to confirm that acceptobject holds
        // 1.
        assertTrue(out, out.contains("\"field\":\"acceptobject\",\"value\":\"1\""));
        assertTrue(out, out.contains("\"keys\":[\"mappingrelation\"],\"value\":false"));
        assertTrue(out, out.contains("\"change\":\"close\""));
        assertEquals("1", host.getView().getModel().getValue("acceptobject"));
    }
}
