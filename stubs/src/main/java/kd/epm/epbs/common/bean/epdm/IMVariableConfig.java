// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IMVariableConfig.
package kd.epm.epbs.common.bean.epdm;

public interface IMVariableConfig {
}
