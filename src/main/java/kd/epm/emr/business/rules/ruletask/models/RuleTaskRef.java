/*
 * Pairs a reference type with an id and compares by both values, so equal refs collapse in hash
 * sets and maps. saveTaskEntity writes each one as a refentry row.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;
import java.util.Objects;

/** One object a rule task refers to (rule, category, dimension, member...), by type and id. */
public class RuleTaskRef implements Serializable {
    private String refType;
    private Long refId;

    /**
     * Leaves both fields null, and with no setters they stay null. Two such refs are equal.
     */
    public RuleTaskRef() {
    }

    public RuleTaskRef(String refType, Long refId) {
        this.refType = refType;
        this.refId = refId;
    }

    public String getRefType() {
        return refType;
    }

    public Long getRefId() {
        return refId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleTaskRef)) {
            return false;
        }
        RuleTaskRef other = (RuleTaskRef) o;
        return Objects.equals(refType, other.refType) && Objects.equals(refId, other.refId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refType, refId);
    }
}
