// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): Element.
package kd.epm.epbs.business.page.model;

public class Element extends PageBasicInfo {
}
