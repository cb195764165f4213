// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): TextEditElement.
package kd.epm.epbs.business.page.model;

public class TextEditElement extends Element {
}
