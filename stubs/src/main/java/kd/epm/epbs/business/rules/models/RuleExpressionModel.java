// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): RuleExpressionModel.
package kd.epm.epbs.business.rules.models;

public class RuleExpressionModel {
}
