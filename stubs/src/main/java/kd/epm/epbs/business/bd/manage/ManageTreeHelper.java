// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage): ManageTreeHelper.
package kd.epm.epbs.business.bd.manage;

public class ManageTreeHelper {
}
