// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): ComboEditElement.
package kd.epm.epbs.business.page.model;

public class ComboEditElement extends Element {
}
