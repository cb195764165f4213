// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.core): RuleSegment.
package kd.epm.epbs.business.rules.core;

public class RuleSegment {
}
