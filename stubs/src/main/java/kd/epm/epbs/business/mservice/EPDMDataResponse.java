// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): EPDMDataResponse.
package kd.epm.epbs.business.mservice;

public class EPDMDataResponse<T> {
}
