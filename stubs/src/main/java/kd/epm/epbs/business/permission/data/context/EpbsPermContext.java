// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): EpbsPermContext.
package kd.epm.epbs.business.permission.data.context;

public class EpbsPermContext extends PermContext<EpbsPermContext> {
}
