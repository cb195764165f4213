// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): BizTreeListPermContext.
package kd.epm.epbs.business.permission.data.context;

public class BizTreeListPermContext {
}
