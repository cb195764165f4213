/*
 * An immutable value object for one change type, filled by InvChangeTypeHelper from an
 * emr_invchangetype row.
 */
package kd.epm.emr.business.invest.changetype;

import java.io.Serializable;

/** One investment change type of a model, as the change type pages and the merge structure read it. */
public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String change;
    /**
     * True for the preset types that InvChangeTypeHelper creates.
     */
    private final boolean isdefault;
    /**
     * The type's dseq, which is its place in the model's sort order.
     */
    private final int seq;
    private final String realChangeType;

    public ChangeTypeModel(Long id, String number, String name, String change, boolean isdefault, int seq, String realChangeType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.change = change;
        this.isdefault = isdefault;
        this.seq = seq;
        this.realChangeType = realChangeType;
    }

    public Long getId() {
        return id;
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    /** The holding change, a ChangeEnum index. */
    public String change() {
        return change;
    }

    public boolean isdefault() {
        return isdefault;
    }

    public int seq() {
        return seq;
    }

    /** Code of the preset type this type is (or is related to); null for a type with no preset behind it. */
    public String getRealChangeType() {
        return realChangeType;
    }
}
