// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): Constants.
package kd.epm.epbs.business.rules.models;

public class Constants {
}
