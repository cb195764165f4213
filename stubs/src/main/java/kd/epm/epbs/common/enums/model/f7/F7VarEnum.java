// Stand-in for the maker's base-service module (kd.epm.epbs.common): enum F7VarEnum.
package kd.epm.epbs.common.enums.model.f7;

public enum F7VarEnum {
}
