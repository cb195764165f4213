// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage): basedata manage-tree helper (named as a query source).
package kd.epm.epbs.business.bd.manage;

public class ManageTreeHelper {
}
