/*
 * Compares two rule beans for equality. equals checks one string built from the header fields
 * (number, name, model, domain, status, description), then compares each logic with the logic at
 * the same position through its string form. equalsForScript checks the same header string, then
 * only the JS expression of the first logic, then the template id pairs in any order. Both methods
 * return false at the first difference found.
 */
package kd.epm.emr.formplugin.rules.base;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 校验校验规则
 */
public class RuleLogicHelper {

    public static boolean equals(RuleBean rule1, RuleBean rule2) {
        // The six header fields are joined into one string per rule, so a single comparison covers
        // them all; a null field becomes the text "null" through concatenation, so two nulls still
        // match.
        String r1 = rule1.getNumber() + rule1.getName() + rule1.getModelId() + rule1.getDomainId()
                + rule1.getStatus() + rule1.getDescription();
        String r2 = rule2.getNumber() + rule2.getName() + rule2.getModelId() + rule2.getDomainId()
                + rule2.getStatus() + rule2.getDescription();
        if (!Objects.equals(r1, r2)) {
            return false;
        }
        // 比较逻辑、逻辑公式
        List<RuleLogic> logics1 = rule1.getLogics();
        List<RuleLogic> logics2 = rule2.getLogics();
        // Logic lists of different length cannot match, and checking this first lets the loop
        // index both lists with the same i.
        if (logics1.size() != logics2.size()) {
            return false;
        }
        int len = logics1.size();
        // Logics are matched by position, so the same logics in a different order compare unequal.
        for (int i = 0; i < len; i++) {
            RuleLogic logic1 = logics1.get(i);
            RuleLogic logic2 = logics2.get(i);
            String l1 = logic1.objToString();
            String l2 = logic2.objToString();
            if (!Objects.equals(l1, l2)) {
                return false;
            }
        }
        return true;
    }


    /*
     * 判断脚本
     */
    public static boolean equalsForScript(RuleBean rule1, RuleBean rule2) {
        String r1 = rule1.getNumber() + rule1.getName() + rule1.getModelId() + rule1.getDomainId()
                + rule1.getStatus() + rule1.getDescription();
        String r2 = rule2.getNumber() + rule2.getName() + rule2.getModelId() + rule2.getDomainId()
                + rule2.getStatus() + rule2.getDescription();
        if (!Objects.equals(r1, r2)) {
            return false;
        }

        // Only the JS expression of the first logic is compared here; any further logics are
        // ignored.
        if(!CollectionUtils.isEmpty(rule1.getLogics()) && !CollectionUtils.isEmpty(rule2.getLogics())){
            if(!Objects.equals(rule1.getLogics().get(0).getJsExpression(),
                    rule2.getLogics().get(0).getJsExpression())){
                return false;
            }
        }else{
            // Empty on both sides counts as a match; empty on one side only is a mismatch.
            if(CollectionUtils.isEmpty(rule1.getLogics()) && CollectionUtils.isEmpty(rule2.getLogics())){
            }else{
                return false;
            }
        }
        if(!CollectionUtils.isEmpty(rule1.getTemplates()) && !CollectionUtils.isEmpty(rule2.getTemplates())){
            // Templates are compared as p1_p2 keys in a set, so order does not matter; for example
            // [(1,2),(3,4)] matches [(3,4),(1,2)].
            if(Objects.equals(rule1.getTemplates().size(), rule2.getTemplates().size())){
                Set<String> rule1Temps = rule1.getTemplates().stream().map(e-> e.p1 + "_" + e.p2 ).collect(Collectors.toSet());
                for(Pair<Long,Long> rule2temp : rule2.getTemplates()){
                    if(!rule1Temps.contains(rule2temp.p1 + "_" + rule2temp.p2)){
                        return false;
                    }
                }

            }else{
                return false;
            }
        }else{
            // Templates follow the same empty rule as logics: both empty match, one empty does
            // not.
            if(CollectionUtils.isEmpty(rule1.getTemplates()) && CollectionUtils.isEmpty(rule2.getTemplates())){
            }else{
                return false;
            }
        }


        return true;
    }
}
