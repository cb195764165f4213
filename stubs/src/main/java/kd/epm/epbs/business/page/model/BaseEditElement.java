// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): BaseEditElement.
package kd.epm.epbs.business.page.model;

public class BaseEditElement extends Element {
}
