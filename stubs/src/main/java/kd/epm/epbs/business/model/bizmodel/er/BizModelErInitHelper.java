// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.er): BizModelErInitHelper.
package kd.epm.epbs.business.model.bizmodel.er;

public class BizModelErInitHelper {
}
