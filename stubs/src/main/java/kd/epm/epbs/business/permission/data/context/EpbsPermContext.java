// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): dimension member permission request.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpbsPermContext extends PermContext<EpbsPermContext> {
    public EpbsPermContext(Long modelId, DataPermTypeEnum permType) {
        super(modelId, permType);
    }
}
