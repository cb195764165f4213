// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.valid): ValidResult.
package kd.epm.epbs.business.model.view.valid;

public class ValidResult<T> {
}
