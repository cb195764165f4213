// Stand-in for the maker's base-service module (kd.epm.epbs.common): template constants.
package kd.epm.epbs.common.constant;

public interface TemplateConstant {
}
