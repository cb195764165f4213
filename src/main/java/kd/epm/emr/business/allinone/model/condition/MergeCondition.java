/*
 * Holds the organisation set and rule choice of a merge, starting with an empty set and rule value
 * 0.
 */
package kd.epm.emr.business.allinone.model.condition;

import java.util.HashSet;
import java.util.Set;

/** The condition of a smart (all-in-one) merge: the organisations, and which rules run (0 none, 1 all). */
public class MergeCondition implements IMergeCondition {
    private static final long serialVersionUID = 1L;
    private Set<Long> excuteOrgSet = new HashSet<>();
    private int ruleCondition;

    @Override
    public Set<Long> getExcuteOrgSet() {
        return excuteOrgSet;
    }

    public void setExcuteOrgSet(Set<Long> excuteOrgSet) {
        // Null becomes a new empty set, so the getter never returns null; a non-null set is kept
        // as the same object, not copied.
        this.excuteOrgSet = excuteOrgSet == null ? new HashSet<>() : excuteOrgSet;
    }

    public int getRuleCondition() {
        return ruleCondition;
    }

    public void setRuleCondition(int ruleCondition) {
        this.ruleCondition = ruleCondition;
    }
}
