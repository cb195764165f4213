// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): BizResultDataSet.
package kd.epm.epbs.business.mservice;

public class BizResultDataSet {
}
