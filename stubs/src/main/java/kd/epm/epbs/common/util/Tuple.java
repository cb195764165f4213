// Stand-in for the maker's base-service module (kd.epm.epbs.common): class Tuple.
package kd.epm.epbs.common.util;

public class Tuple<A, B, C> {
}
