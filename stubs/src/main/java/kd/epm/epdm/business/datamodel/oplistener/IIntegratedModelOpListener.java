// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): IIntegratedModelOpListener.
package kd.epm.epdm.business.datamodel.oplistener;

public interface IIntegratedModelOpListener {
}
