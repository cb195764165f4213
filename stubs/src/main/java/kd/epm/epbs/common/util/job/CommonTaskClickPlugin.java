// Stand-in for the maker's base-service module (kd.epm.epbs.common): class CommonTaskClickPlugin.
package kd.epm.epbs.common.util.job;

public class CommonTaskClickPlugin {
}
