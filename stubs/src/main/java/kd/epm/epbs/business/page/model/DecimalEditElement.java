// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): DecimalEditElement.
package kd.epm.epbs.business.page.model;

public class DecimalEditElement extends Element {
}
