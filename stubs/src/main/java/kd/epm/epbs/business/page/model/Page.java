// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): Page.
package kd.epm.epbs.business.page.model;

public class Page {
}
