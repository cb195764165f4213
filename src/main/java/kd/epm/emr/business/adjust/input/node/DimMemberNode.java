/*
 * Pairs an immutable member identity with a mutable property map for extras such as an account's
 * direction. Equality and hash use only the id. Nodes for the same member read through different
 * views therefore count as one in sets, whatever their names or properties.
 */
package kd.epm.emr.business.adjust.input.node;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** A dimension member as an adjustment cell shows it: id, number, name, leaf flag and member properties. */
public class DimMemberNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DimTypeEnum dimType;
    private final Long id;
    private final String number;
    private final String name;
    private final boolean leaf;
    /**
     * Properties take no part in equality, and a put replaces any earlier value stored under the
     * same key.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public DimMemberNode(DimTypeEnum dimType, Long id, String number, String name, boolean leaf) {
        this.dimType = dimType;
        this.id = id;
        this.number = number;
        this.name = name;
        this.leaf = leaf;
    }

    public DimTypeEnum getDimType() { return dimType; }
    public Long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public boolean isLeaf() { return leaf; }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The text a cell shows: "number|name" (the input reader reads the number before the "|"). */
    @Override
    public String toString() {
        // A null name prints as "null".
        return number + "|" + name;
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes whose ids are both null are equal.
        return o instanceof DimMemberNode && java.util.Objects.equals(id, ((DimMemberNode) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
