/*
 * Reads which client method started the current request from the per-request thread cache, under
 * one shared key.
 */
package kd.epm.emr.business.report.helper;

import kd.bos.cache.ThreadCache;

/** What the client asked for in the request being served (the method a field event came from). */
public class PlatformBean {
    public static final String OP_METHOD_KEY = "opMethod";

    /** The client method of the current request; a field's F7 opened by its button is a "click". */
    public static String getOpMethod() {
        Object m = ThreadCache.get(OP_METHOD_KEY);
        // An unset key counts as a click.
        return m == null ? "click" : m.toString();
    }
}
