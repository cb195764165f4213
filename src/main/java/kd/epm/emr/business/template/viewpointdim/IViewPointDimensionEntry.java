/*
 * Extends the base entry with a dimension, its fixed member and a field scope, so that data areas
 * can keep viewpoints in serialized form. buildMemberQuote reads the dimension and member to make
 * VIEW references.
 */
package kd.epm.emr.business.template.viewpointdim;

import java.io.Serializable;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;

/** A viewpoint dimension (or field) of a data area fixed to one member (or a field condition). */
public interface IViewPointDimensionEntry extends IBaseEntry, Serializable {
    IDimension getDimension();
    void setDimension(IDimension dimension);
    IDimensionMember getMember();
    void setMember(IDimensionMember member);
    FieldScope getFieldScope();
    void setFieldScope(FieldScope fieldScope);
}
