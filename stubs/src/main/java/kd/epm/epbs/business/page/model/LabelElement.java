// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): LabelElement.
package kd.epm.epbs.business.page.model;

public class LabelElement extends Element {
}
