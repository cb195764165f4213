// Stand-in for the maker's base-service module (kd.epm.epbs.common): a variable a configuration rule can use.
package kd.epm.epbs.common.bean.epdm;

public interface IMVariableConfig {

    String getNumber();

    String getName();
}
