// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives loggers.
package kd.epm.epbs.common.log;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(clazz);
    }

    /** The flag asks for timing; every logger here can time. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(clazz);
    }
}
