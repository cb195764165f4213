// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a date field of a dynamic page.
package kd.epm.epbs.business.page.model;

public class DateTimeElement extends Element {
}
