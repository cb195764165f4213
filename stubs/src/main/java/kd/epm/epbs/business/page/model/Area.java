// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): Area.
package kd.epm.epbs.business.page.model;

public class Area extends PageBasicInfo {
}
