// Stand-in for the maker's base-service module (kd.epm.epbs.common): class RealTimeJobBuilder.
package kd.epm.epbs.common.util.job;

public class RealTimeJobBuilder {
}
