// Stand-in for the maker's base-service module (kd.epm.epbs.business.importscheme.f7): NewDataModelF7Utils.
package kd.epm.epbs.business.importscheme.f7;

public class NewDataModelF7Utils {
}
