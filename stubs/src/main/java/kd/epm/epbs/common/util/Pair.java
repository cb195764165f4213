// Stand-in for the maker's base-service module (kd.epm.epbs.common): class Pair.
package kd.epm.epbs.common.util;

public class Pair<A, B> {
}
