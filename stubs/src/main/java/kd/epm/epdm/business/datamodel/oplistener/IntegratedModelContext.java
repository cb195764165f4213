// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): IntegratedModelContext.
package kd.epm.epdm.business.datamodel.oplistener;

public class IntegratedModelContext {
}
