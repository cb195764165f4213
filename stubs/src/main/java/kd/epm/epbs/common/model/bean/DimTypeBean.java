// Stand-in for the maker's base-service module (kd.epm.epbs.common): the type of a dimension and the entity its members live in.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimTypeBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private final DimTypeEnum dimTypeEnum;
    private final String memberTreemodel;

    public DimTypeBean(DimTypeEnum dimTypeEnum, String memberTreemodel) {
        this.dimTypeEnum = dimTypeEnum;
        this.memberTreemodel = memberTreemodel;
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** The entity the dimension's member tree is kept in. */
    public String getMemberTreeFrom() {
        return memberTreemodel;
    }
}
