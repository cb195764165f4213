// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): CommomElememt.
package kd.epm.epbs.business.page.model;

public class CommomElememt extends Element {
}
