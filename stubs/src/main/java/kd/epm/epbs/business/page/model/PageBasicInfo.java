// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): PageBasicInfo.
package kd.epm.epbs.business.page.model;

public abstract class PageBasicInfo {
}
