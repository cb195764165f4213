/*
 * Stores a viewpoint dimension's own id, number and name alongside its dimension, fixed member and
 * field scope. Each of id, number and name falls back to the dimension's value when it is not set.
 * An entry given only a dimension therefore still reports that dimension's identity.
 */
package kd.epm.emr.business.template.viewpointdim;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IDimensionMember;

/** A viewpoint dimension of a data area. */
public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private IDimension dimension;
    private IDimensionMember member;
    private FieldScope fieldScope;

    /**
     * Uses the entry's own value first, then the dimension's, and otherwise returns null; setting
     * null brings the fallback back.
     */
    public Long getId() { return id != null ? id : dimension != null ? dimension.getId() : null; }
    public void setId(Long id) { this.id = id; }
    /**
     * For example, with no number set and a dimension numbered "Entity", this returns "Entity".
     */
    public String getNumber() { return number != null ? number : dimension != null ? dimension.getNumber() : null; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name != null ? name : dimension != null ? dimension.getName() : null; }
    public void setName(String name) { this.name = name; }
    public IDimension getDimension() { return dimension; }
    public void setDimension(IDimension dimension) { this.dimension = dimension; }
    public IDimensionMember getMember() { return member; }
    public void setMember(IDimensionMember member) { this.member = member; }
    public FieldScope getFieldScope() { return fieldScope; }
    public void setFieldScope(FieldScope fieldScope) { this.fieldScope = fieldScope; }
}
