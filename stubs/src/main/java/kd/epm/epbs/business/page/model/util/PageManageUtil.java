// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model.util): PageManageUtil.
package kd.epm.epbs.business.page.model.util;

public class PageManageUtil {
}
