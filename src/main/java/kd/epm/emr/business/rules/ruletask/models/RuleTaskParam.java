/*
 * Plain serializable holder for one run parameter of a rule task. saveTaskEntity in RuleTaskHelper
 * copies each one into a paramentry row and stores a null member or member scope as 0.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

/** A run parameter of a rule task: dimension, member and range, required or not. */
public class RuleTaskParam implements Serializable {
    private Long dimension;
    private Long member;
    /**
     * Boxed so it can be left unset, while require is a primitive and defaults to false.
     */
    private Integer memberScope;
    private boolean require;


    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public Integer getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(Integer memberScope) {
        this.memberScope = memberScope;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }
}
