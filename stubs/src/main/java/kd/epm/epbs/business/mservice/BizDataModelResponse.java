// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): BizDataModelResponse.
package kd.epm.epbs.business.mservice;

public class BizDataModelResponse {
}
