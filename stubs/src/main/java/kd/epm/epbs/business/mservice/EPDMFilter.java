// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): EPDMFilter.
package kd.epm.epbs.business.mservice;

public class EPDMFilter {
}
