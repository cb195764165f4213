/*
 * Drives the floating member F8 form epbs_memberf8float with a parameter marked as floating,
 * confirming first with an empty start position and then with one. BaseData.script builds the run
 * script and BaseData.run executes it. host.step then continues on the same host, so the later
 * steps see the form exactly as the first run left it, including the member already added.
 */
package kd.epm.emr.formplugin.memberf7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import standin.Host;

/** The floating member F8 of a template cell: float settings shown from the parameter, a start position required, the choice returned. */
public class EmrMemberFloatF7Test {

    /**
     * Builds the f7Parameter text, a multi-select parameter for ids 1 and 14. Its custom params
     * hold the candidate start positions 0 and 1 as a Base64-serialized list, and isrow false. The
     * whole parameter is byte-serialized so it fits into the JSON script as a string.
     */
    private static String param(boolean isFloat) {
        EmrMemberF7Parameter param = new EmrMemberF7Parameter(1L, 14L);
        param.setMultiSelect(true);
        param.setFloat(isFloat);
        param.getCustomParams().put("floatstartpos_list", SerializationUtils.serializeToBase64(Arrays.asList(0, 1)));
        param.getCustomParams().put("isrow", "false");
        return ObjectSerialUtil.toByteSerialized(param);
    }

    @Test
    public void floatingNeedsAStartPositionThenReturnsTheMembers() {
        // Picks node 402 in lefttree, adds it, clears floatstartpos and confirms, so this confirm
        // has to be refused for the missing start position.
        Host host = BaseData.run(BaseData.script("", "epbs_memberf8float", "\"f7Parameter\": \"" + param(true) + "\"",
                "{\"node\": \"402\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"set\": \"floatstartpos\", \"value\": \"\"}, {\"click\": \"btn_sure\"}"));
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // Either marker is accepted as proof that the float settings from the parameter were
        // shown.
        assertTrue(out, out.contains("\"field\":\"chkfloat\"") || out.contains("showscope"));
        assertTrue(out, out.contains("请选择浮动起始位置。"));
        // Only the start position changes before the second confirm; member 402 is still in the
        // selection from the first run.
        host.step("{\"set\": \"floatstartpos\", \"value\": \"1\"}");
        host.step("{\"click\": \"btn_sure\"}");
        // The return data is a MultiF7Result. Node 402 comes back with number CNY, and the chosen
        // start position comes back as the string 1 in the custom return data.
        MultiF7Result result = (MultiF7Result) host.getView().getReturnData();
        assertEquals("CNY", result.getSelectedMemberList().get(0).getNumber());
        assertEquals("1", result.getCustomReturnData().get("floatstartpos"));
    }
}
