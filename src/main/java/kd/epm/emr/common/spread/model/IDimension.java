/*
 * Exposes a sheet dimension's identity, its relation-field details and its member list.
 * isRelationField tells callers whether getFieldNum or getNumber identifies the dimension.
 * addMember is the only mutator declared.
 */
package kd.epm.emr.common.spread.model;

import java.util.List;
import java.util.Set;

/**
 * A dimension placed on a sheet (as a page filter, a viewpoint...) with its chosen members; for a
 * field of a relation model, fieldNum/fieldName name the field.
 */
public interface IDimension {
    String getName();

    String getNumber();

    /** Entity of the dimension's members. */
    String getUqCode();

    String getFieldNum();

    String getFieldName();

    String getBizModelNum();

    boolean isRelationField();

    /** Ids of the areas sharing this dimension. */
    Set<String> getRelatedAreas();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);
}
