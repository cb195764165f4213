// Stand-in for the maker's base-service module (kd.epm.epbs.common): class CommandParam.
package kd.epm.epbs.common.page;

public class CommandParam {
}
