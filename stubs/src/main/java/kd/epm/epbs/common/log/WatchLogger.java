// Stand-in for the maker's base-service module (kd.epm.epbs.common): a logger that can also time a block.
package kd.epm.epbs.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchLogger {

    private final Logger logger;
    private long start;

    WatchLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    /** Starts the clock; the next info line tells the time since. */
    public void startWatch() {
        start = System.currentTimeMillis();
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(start == 0 ? msg : msg + " (" + (System.currentTimeMillis() - start) + " ms)");
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
