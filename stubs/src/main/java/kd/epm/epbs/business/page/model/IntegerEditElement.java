// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): IntegerEditElement.
package kd.epm.epbs.business.page.model;

public class IntegerEditElement extends Element {
}
