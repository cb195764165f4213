// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.authset): which permission kinds a data-role form assigns.
package kd.epm.epbs.business.permission.authset;

import kd.epm.epbs.common.enums.AuthBizTypeEnum;

public class DataPermAssignPluginService {
    private AuthBizTypeEnum[] bizTypeEnums = new AuthBizTypeEnum[0];

    public AuthBizTypeEnum[] getBizTypeEnums() {
        return bizTypeEnums;
    }

    public void setBizTypeEnums(AuthBizTypeEnum[] bizTypeEnums) {
        this.bizTypeEnums = bizTypeEnums;
    }
}
