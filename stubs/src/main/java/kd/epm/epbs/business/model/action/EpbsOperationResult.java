// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.action): EpbsOperationResult.
package kd.epm.epbs.business.model.action;

public class EpbsOperationResult<T> {
}
