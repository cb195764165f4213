// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): RuleExpressionItem.
package kd.epm.epbs.business.rules.models;

public class RuleExpressionItem {
}
