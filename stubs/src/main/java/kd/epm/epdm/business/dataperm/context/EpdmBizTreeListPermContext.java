// Stand-in for the maker's data platform (kd.epm.epdm.business.dataperm.context): EpdmBizTreeListPermContext.
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public class EpdmBizTreeListPermContext extends BizTreeListPermContext {
}
