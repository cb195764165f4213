// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): RuleScopeDim.
package kd.epm.epbs.business.rules.models;

public class RuleScopeDim {
}
