/*
 * Serializable bean for one member of a rule's member range; MemberRangeEntry collects these and
 * turns them into the picker's RuleMember entries.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;

/** A member of a rule's member range: its dimension, the member, the range taken from it (scope) and the range type. */
public class ChkMember implements Serializable {
    private Dimension dimension;
    private Long id;
    private String number;
    private String name;
    /**
     * Becomes the picker's range text through String.valueOf, so the default 0 is shown as "0".
     */
    private int scope;
    /**
     * The first member added to a MemberRangeEntry sets that entry's bound type, unless one was
     * set before.
     */
    private String membboundtype;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getMembboundtype() {
        return membboundtype;
    }

    public void setMembboundtype(String membboundtype) {
        this.membboundtype = membboundtype;
    }
}
