// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): UserDistributeServiceHelper.
package kd.epm.epbs.business.bd.model;

public class UserDistributeServiceHelper {
}
