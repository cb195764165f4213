// Stand-in for the maker's base-service module (kd.epm.epbs.common): a short text of an exception's root cause.
package kd.epm.epbs.common.util;

public class ThrowableHelper {

    /** The root cause's class and message and at most maxLines of its stack. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int maxLines) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] st = root.getStackTrace();
        for (int i = 0; i < st.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }
}
