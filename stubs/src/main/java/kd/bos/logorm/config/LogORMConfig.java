// Stand-in for the host platform (kd.bos): limits of the log store's queries.
package kd.bos.logorm.config;

public class LogORMConfig {
    private static final int MAX_LIKE_VALUE_LENGTH = 50;

    /** The longest value a "like" condition on a log entity may use. */
    public static int getMaxLikeValueLength() {
        return MAX_LIKE_VALUE_LENGTH;
    }
}
