// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): VectorElement.
package kd.epm.epbs.business.page.model;

public class VectorElement extends Element {
}
