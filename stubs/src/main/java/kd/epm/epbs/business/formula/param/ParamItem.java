// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.param): ParamItem.
package kd.epm.epbs.business.formula.param;

public class ParamItem {
}
