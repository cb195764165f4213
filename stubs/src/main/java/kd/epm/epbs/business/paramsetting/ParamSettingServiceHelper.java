// Stand-in for the maker's base-service module (kd.epm.epbs.business.paramsetting): ParamSettingServiceHelper.
package kd.epm.epbs.business.paramsetting;

public class ParamSettingServiceHelper {
}
