// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): data type of a cell given by its members.
package kd.epm.epbs.business.model.bizmodel;

import java.io.Serializable;

public class MemberDataType implements Serializable {
    private final String dataType;
    private final String memberNumber;

    public MemberDataType(String dataType, String memberNumber) {
        this.dataType = dataType;
        this.memberNumber = memberNumber;
    }

    public String getDataType() {
        return dataType;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
