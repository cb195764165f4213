// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpbsThreadPools.
package kd.epm.epbs.common.thread;

public class EpbsThreadPools {
}
