/*
 * Describes a dimension placed on a sheet, or a field of a relation model when fieldNum is
 * non-empty. It also holds the ids of the areas that share it and its single chosen member. The
 * identity fields are final and set once. The area set and member list are returned live, so
 * callers change them in place. keyOf picks the key a dimension is filed under, based on
 * isRelationField.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A dimension (or relation field) placed on a sheet with its chosen members. */
public class Dimension implements IDimension, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String number;
    private final String uqCode;
    private final String fieldNum;
    private final String fieldName;
    private final String bizModelNum;
    /**
     * LinkedHashSet keeps area ids in the order they were added and drops duplicates.
     */
    private final Set<String> relatedAreas = new LinkedHashSet<>();
    private final List<IDimMember> members = new ArrayList<>();

    public Dimension(String name, String number, String uqCode) {
        this(name, number, uqCode, null, null, null);
    }

    public Dimension(String name, String number, String uqCode, String fieldNum, String fieldName, String bizModelNum) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.bizModelNum = bizModelNum;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public String getFieldNum() {
        return fieldNum;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getBizModelNum() {
        return bizModelNum;
    }

    @Override
    public boolean isRelationField() {
        // An empty fieldNum counts as no field, so the three-argument constructor always gives a
        // plain dimension.
        return fieldNum != null && !fieldNum.isEmpty();
    }

    @Override
    public Set<String> getRelatedAreas() {
        return relatedAreas;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    /** A dimension holds one chosen member: a new one replaces the old. */
    @Override
    public void addMember(IDimMember member) {
        // getMembers returns this same list, so code that adds to it directly goes around the
        // one-member rule.
        members.clear();
        members.add(member);
    }

    /** The key a dimension is known by on a sheet: its field for a relation field, else its number. */
    public static String keyOf(IDimension d) {
        // Example: fieldNum "F1" with number "D1" is keyed "F1"; with fieldNum null or empty the
        // key is "D1".
        return d.isRelationField() ? d.getFieldNum() : d.getNumber();
    }
}
