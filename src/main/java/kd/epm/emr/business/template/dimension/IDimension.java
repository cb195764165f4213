/*
 * Adds a short number, a member model and the order value getDSeq to the base entry; this
 * interface has no setter for the order.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;

import kd.epm.epbs.common.model.IBaseEntry;

/** A dimension placed in a template (its number, name, order and member tree). */
public interface IDimension extends IBaseEntry, Serializable {
    String getShortNumber();

    void setShortNumber(String shortNumber);

    String getMemberModel();

    void setMemberModel(String memberModel);

    Integer getDSeq();
}
