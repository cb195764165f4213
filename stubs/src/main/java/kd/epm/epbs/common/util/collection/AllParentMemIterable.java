// Stand-in for the maker's base-service module (kd.epm.epbs.common): class AllParentMemIterable.
package kd.epm.epbs.common.util.collection;

public class AllParentMemIterable {
}
