// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice.bean): CleanDataContext.
package kd.epm.epbs.business.mservice.bean;

public class CleanDataContext {
}
