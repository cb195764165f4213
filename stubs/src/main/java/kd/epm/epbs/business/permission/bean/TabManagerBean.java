// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): TabManagerBean.
package kd.epm.epbs.business.permission.bean;

public class TabManagerBean {
}
