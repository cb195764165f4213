// Stand-in for the maker's data platform (kd.epm.epdm.business.dataperm.context): permission request on data platform rows (not tied to a model).
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmBizTreeListPermContext extends BizTreeListPermContext {
    public EpdmBizTreeListPermContext(String listEntity, DataPermTypeEnum permType) {
        super(null, null, listEntity, permType);
    }
}
