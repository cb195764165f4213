// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.calculate.ctx): CalContext.
package kd.epm.epbs.business.formula.calculate.ctx;

public class CalContext {
}
