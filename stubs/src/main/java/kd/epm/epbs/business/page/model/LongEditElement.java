// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): LongEditElement.
package kd.epm.epbs.business.page.model;

public class LongEditElement extends Element {
}
