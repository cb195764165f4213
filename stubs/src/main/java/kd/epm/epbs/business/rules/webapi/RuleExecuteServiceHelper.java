// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.webapi): RuleExecuteServiceHelper.
package kd.epm.epbs.business.rules.webapi;

public class RuleExecuteServiceHelper {
}
