// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): ModelListHelper.
package kd.epm.epbs.business.bd.model;

public class ModelListHelper {
}
