// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface TemplateConstant.
package kd.epm.epbs.common.constant;

public interface TemplateConstant {
}
