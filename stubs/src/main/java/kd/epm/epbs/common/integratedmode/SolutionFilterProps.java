// Stand-in for the maker's base-service module (kd.epm.epbs.common): class SolutionFilterProps.
package kd.epm.epbs.common.integratedmode;

public class SolutionFilterProps {
}
