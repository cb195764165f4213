// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): CheckBox.
package kd.epm.epbs.business.page.model;

public class CheckBox extends Element {
}
