// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.api): Rules.
package kd.epm.epbs.business.rules.api;

public class Rules {
}
