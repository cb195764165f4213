/*
 * Runs epbs_memberf8 three ways from a multi-select parameter for ids 1 and 14: adding and
 * removing rows in entryentity, confirming two picked members, and confirming at once with a
 * preset selection. Added members go into entryentity in the order they were added. btn_sure hands
 * them back as a MultiF7Result on the view's return data, each with its number and scope.
 */
package kd.epm.emr.formplugin.memberf7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import standin.Host;

/** The member range F8 lists the dimension's members, starts with those its opener passed; members are added, removed, and returned with their range. */
public class EmrMemberRangeF7Test {

    @Test
    public void pickTwoDropOneReturnTheRest() {
        EmrMemberF7Parameter param = new EmrMemberF7Parameter(1L, 14L);
        param.setMultiSelect(true);
        String p = ObjectSerialUtil.toByteSerialized(param);
        // The first add runs with no focused node and the last remove with no selected row, so
        // both only give tips. The two adds in between put 402 (CNY) and 403 (USD) into the entry.
        Host host = BaseData.run(BaseData.script("", "epbs_memberf8", "\"f7Parameter\": \"" + p + "\"",
                "{\"click\": \"btn_add\"},"
                        + "{\"node\": \"402\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"node\": \"403\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"click\": \"btn_remove\"}"));
        // Two rows here show that the refused add and remove changed nothing.
        assertEquals(2, host.getView().getModel().getEntryRowCount("entryentity"));
        // The user ticks the first chosen row (CNY) and removes it.
        host.step("{\"select\": [0], \"on\": \"entryentity\"}");
        // The list that step returns is kept and checked at the end to mention btn_remove.
        List<String> removed = host.step("{\"click\": \"btn_remove\"}");
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        // Adding with no member focused and removing with no row selected are refused with a tip.
        assertTrue(out, out.contains("请选择成员。"));
        assertTrue(out, out.contains("请选择要移除的成员。"));
        // Removing row 0 leaves only USD, which moves up to index 0.
        assertEquals(1, host.getView().getModel().getEntryRowCount("entryentity"));
        assertEquals("USD", host.getView().getModel().getValue("number", 0));
        assertTrue(removed.toString(), removed.toString().contains("btn_remove"));
    }

    @Test
    public void sureReturnsTheChosenMembers() {
        EmrMemberF7Parameter param = new EmrMemberF7Parameter(1L, 14L);
        param.setMultiSelect(true);
        Host host = BaseData.run(BaseData.script("", "epbs_memberf8", "\"f7Parameter\": \"" + ObjectSerialUtil.toByteSerialized(param) + "\"",
                "{\"node\": \"402\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"},"
                        + "{\"node\": \"404\", \"on\": \"lefttree\"}, {\"click\": \"btn_add\"}, {\"click\": \"btn_sure\"}"));
        BaseData.assertNoException(host);
        MultiF7Result result = (MultiF7Result) host.getView().getReturnData();
        List<String> numbers = result.getSelectedMemberList().stream().map(EpbsSelectedMember::getNumber).collect(Collectors.toList());
        // The order follows the adds, 402 then 404, which gives CNY then EUR.
        assertEquals("[CNY, EUR]", numbers.toString());
    }

    @Test
    public void theRangeTheOpenerPassedIsShownAndKept() {
        EmrMemberF7Parameter param = new EmrMemberF7Parameter(1L, 14L);
        param.setMultiSelect(true);
        // setSelectIds maps member 404 to the index of RangeEnum.ALL. The script only confirms, so
        // the result can hold nothing but what the opener passed.
        param.setSelectIds(java.util.Collections.singletonMap(404L, RangeEnum.ALL.getIndex()));
        Host host = BaseData.run(BaseData.script("", "epbs_memberf8", "\"f7Parameter\": \"" + ObjectSerialUtil.toByteSerialized(param) + "\"",
                "{\"click\": \"btn_sure\"}"));
        BaseData.assertNoException(host);
        EpbsSelectedMember kept = ((MultiF7Result) host.getView().getReturnData()).getSelectedMemberList().get(0);
        assertEquals("EUR", kept.getNumber());
        // The returned scope equals the index passed in, so the range survives the round trip
        // unchanged.
        assertEquals(RangeEnum.ALL.getIndex(), kept.getScope());
    }
}
