// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.helper): RuleCheckHelper.
package kd.epm.epbs.business.rules.helper;

public class RuleCheckHelper {
}
