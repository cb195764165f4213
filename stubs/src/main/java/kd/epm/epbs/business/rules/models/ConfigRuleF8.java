// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): ConfigRuleF8.
package kd.epm.epbs.business.rules.models;

public class ConfigRuleF8 {
}
