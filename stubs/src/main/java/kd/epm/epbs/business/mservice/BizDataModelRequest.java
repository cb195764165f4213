// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): BizDataModelRequest.
package kd.epm.epbs.business.mservice;

public class BizDataModelRequest {
}
