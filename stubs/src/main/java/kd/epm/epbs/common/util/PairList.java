// Stand-in for the maker's base-service module (kd.epm.epbs.common): class PairList.
package kd.epm.epbs.common.util;

public class PairList<A, B> {
}
