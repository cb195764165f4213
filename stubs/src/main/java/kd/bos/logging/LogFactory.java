// Stand-in for the host platform (kd.bos): loggers writing to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger l = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                l.info(message);
            }

            public void info(String message, Object... args) {
                l.log(Level.INFO, format(message, args), thrown(args));
            }

            public void warn(String message) {
                l.warning(message);
            }

            public void warn(String message, Throwable t) {
                l.log(Level.WARNING, message, t);
            }

            public void warn(String message, Object... args) {
                l.log(Level.WARNING, format(message, args), thrown(args));
            }

            public void error(String message) {
                l.severe(message);
            }

            public void error(Throwable t) {
                l.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String message, Throwable t) {
                l.log(Level.SEVERE, message, t);
            }

            public void error(String message, Object... args) {
                l.log(Level.SEVERE, format(message, args), thrown(args));
            }

            public void debug(String message) {
                l.fine(message);
            }

            public boolean isDebugEnabled() {
                return l.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return l.isLoggable(Level.INFO);
            }
        };
    }

    /** Fills "{}" placeholders with the args in order. */
    static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (message != null && args != null && i < args.length && (at = message.indexOf("{}", from)) >= 0) {
            sb.append(message, from, at).append(args[i++]);
            from = at + 2;
        }
        return message == null ? null : sb.append(message.substring(from)).toString();
    }

    static Throwable thrown(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
