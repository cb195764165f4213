/*
 * Calls the rule helpers directly instead of through pages: RuleSaveHelper round trips,
 * EmrRuleExecuteServiceHelper.buildParams, RuleImportHelper id rewriting, and the PcCalcRuleHelper
 * and RuleUtil conversions. Only the first test runs a page, an emr_rule_list with no steps, so
 * that the rule data the helpers read and write is loaded. The other tests build their input in
 * memory or call static conversions.
 */
package kd.epm.emr.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.common.util.Pair;

/** The rule services the rule jobs rest on: storing rules, run parameters, id rewriting, value conversions. */
public class RuleServicesTest {

    @Test
    public void aSavedRuleReadsBackWithItsLogicAndANewSequence() {
        // The run has no steps and its output is not checked; it only provides the stored rules.
        RulesData.run("emr_rule_list", "", "");
        RuleBean bean = RuleSaveHelper.fromDynamicObject(BusinessDataServiceHelper.loadSingle(3000000081L, "emr_rule_entity"));
        // Clearing the id and setting number R03 makes saveOneRule store a new rule from R01's
        // contents. Sequence 0 is replaced on save, and the rule reads back with 5.
        bean.setId(null);
        bean.setNumber("R03");
        bean.setSequence(0);
        RuleSaveHelper.saveOneRule(bean);
        // saveOneRule fills the bean's id, which is used here to load the stored row.
        RuleBean back = RuleSaveHelper.fromDynamicObject(BusinessDataServiceHelper.loadSingle(Long.valueOf(bean.getId()), "emr_rule_entity"));
        assertEquals("R03", back.getNumber());
        // The category name read back is that of R01's category.
        assertEquals("My rules", back.getCategoryName());
        assertEquals(5, back.getSequence());
        // R01's logic is stored again with its script scope([]).
        assertEquals("scope([]);", back.getLogics().get(0).getJsExpression());
        // updateRuleStatus must write status "0" to the new rule.
        RuleSaveHelper.updateRuleStatus(Long.valueOf(bean.getId()), "0");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(Long.valueOf(bean.getId()), "emr_rule_entity").getString("status"));
    }

    @Test
    public void runParametersAreEveryMemberCombination() {
        Map<String, List<Pair<Long, String>>> input = new LinkedHashMap<>();
        input.put("Entity", Arrays.asList(Pair.onePair(102L, "E01"), Pair.onePair(103L, "E02")));
        input.put("Currency", Collections.singletonList(Pair.onePair(402L, "CNY")));
        List<BizRuleExecParam> params = EmrRuleExecuteServiceHelper.buildParams(input);
        // Entity has two members and Currency one, so the combinations number 2 × 1 = 2. The
        // second pairs E02 with CNY, following the map's insertion order and the order within each
        // list.
        assertEquals(2, params.size());
        assertEquals("E02", params.get(1).getCommonParam().getParams().get("Entity").p2);
        assertEquals("CNY", params.get(1).getCommonParam().getParams().get("Currency").p2);
    }

    @Test
    public void copiedTaskPointsItsFlowAndContainersAtTheNewNodes() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("emr_rule_task_entity");
        task.set("flowstyle", "{\"orderedNodes\":[{\"id\":\"11\"},{\"id\":\"12\"}],\"edges\":[{\"source\":\"11\",\"target\":\"12\"}]}");
        // A container row under ruleentry whose nodedetail row points at node 12.
        DynamicObject container = task.getDynamicObjectCollection("ruleentry").addNew();
        container.getDynamicObjectCollection("nodedetail").addNew().set("nodedata", 12L);
        Map<Long, Long> ids = new HashMap<>();
        ids.put(11L, 21L);
        ids.put(12L, 22L);
        // replaceTaskStyle rewrites node ids in flowstyle through the map 11→21 and 12→22, in
        // orderedNodes and in edge sources and targets alike. replaceRuleDetailId rewrites
        // nodedata in the container's detail rows.
        RuleImportHelper.replaceTaskStyle(task, ids);
        RuleImportHelper.replaceRuleDetailId(container, ids);
        assertEquals("{\"orderedNodes\":[{\"id\":\"21\"},{\"id\":\"22\"}],\"edges\":[{\"source\":\"21\",\"target\":\"22\"}]}", task.getString("flowstyle"));
        assertEquals(22L, container.getDynamicObjectCollection("nodedetail").get(0).getLong("nodedata"));
    }

    @Test
    public void valueConversions() {
        // The id@flag form splits into the id 403 and the boolean true.
        Pair<Long, Boolean> target = PcCalcRuleHelper.getTargetValue("403@true");
        assertEquals(Long.valueOf(403L), target.p1);
        assertTrue(target.p2);
        // A "null" id part gives a null p1 rather than an exception.
        assertNull(PcCalcRuleHelper.getTargetValue("null@false").p1);
        // Text that is not JSON parses to null.
        assertNull(PcCalcRuleHelper.parsePcCalcLogicPageVo("not json"));
        // convertDate reads a year-month-day string, so formatting the result with the same
        // pattern gives back the input. Text that is not a date gives null.
        assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(RuleUtil.convertDate("2024-03-01")));
        assertNull(RuleUtil.convertDate("someday"));
    }
}
