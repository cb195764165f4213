// Stand-in for the maker's base-service module (kd.epm.epbs.common): class WatchLogger.
package kd.epm.epbs.common.log;

public class WatchLogger {
}
