// Stand-in for the maker's base-service module (kd.epm.epbs.business.paramsetting.model): PsResultModel.
package kd.epm.epbs.business.paramsetting.model;

public class PsResultModel {
}
