// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.model): ModelPermHelper.
package kd.epm.epbs.business.permission.model;

public class ModelPermHelper {
}
