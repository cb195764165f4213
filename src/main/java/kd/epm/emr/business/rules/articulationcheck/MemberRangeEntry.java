/*
 * Holds the members of one member range of a rule and converts them into the RuleScopeDim that the
 * member picker takes. The dimension and bound type come from the setters or, failing that, from
 * the members added.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** One member range of a rule (members it runs for, skips, or dimensions checked per detail member). */
public class MemberRangeEntry implements Serializable {
    private final List<ChkMember> members = new ArrayList<>();
    private Dimension dimension;
    private String boundType;

    public MemberRangeEntry(ChkFormulaModel model) {
    }

    public void addMembProperty(ChkMember member) {
        members.add(member);
        // Only the first member's bound type is taken, and only when none was set before; later
        // members cannot change it.
        if (boundType == null) {
            boundType = member.getMembboundtype();
        }
    }

    public List<ChkMember> getAllMembProperties() {
        return members;
    }

    public Dimension getDimension() {
        // An explicit dimension wins; otherwise the first member's dimension is used, and with no
        // members the result is null.
        return dimension != null || members.isEmpty() ? dimension : members.get(0).getDimension();
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getBoundType() {
        return boundType;
    }

    public void setBoundType(String boundType) {
        this.boundType = boundType;
    }

    /** The range as the member picker shows it: the dimension and its members with their ranges. */
    public RuleScopeDim toRuleScopeDim() {
        RuleScopeDim dim = new RuleScopeDim();
        Dimension d = getDimension();
        if (d != null) {
            // A null id becomes the text "null" through String.valueOf; with no dimension at all,
            // the RuleScopeDim keeps its defaults.
            dim.setId(String.valueOf(d.getId()));
            dim.setNumber(d.getNumber());
            dim.setName(d.getName());
        }
        List<RuleMember> list = new ArrayList<>();
        for (ChkMember m : members) {
            RuleMember rm = new RuleMember();
            rm.setId(String.valueOf(m.getId()));
            rm.setNumber(m.getNumber());
            rm.setName(m.getName());
            rm.setRange(String.valueOf(m.getScope()));
            list.add(rm);
        }
        dim.setMembers(list);
        return dim;
    }
}
