// Stand-in for the maker's base-service module (kd.epm.epbs.common): a property value set on a member.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public class MemberPropBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long memberId;
    private final PropBean propBean;
    private final IPropValue propValue;

    public MemberPropBean(long memberId, PropBean propBean, IPropValue propValue) {
        this.memberId = memberId;
        this.propBean = propBean;
        this.propValue = propValue;
    }

    public long getMemberId() {
        return memberId;
    }

    public PropBean getPropBean() {
        return propBean;
    }

    public String getShowPropValueName() {
        return propValue == null ? "" : propValue.getNameString();
    }
}
