// Stand-in for the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String message, Object... args);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String message, Object... args);

    void debug(String message);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
