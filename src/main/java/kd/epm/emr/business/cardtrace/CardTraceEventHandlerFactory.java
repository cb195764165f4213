/*
 * Maps an event name to its handler by exact, case-sensitive match, creating a new
 * CardTraceQueryHandler on every call. "Query" or null yields null.
 */
package kd.epm.emr.business.cardtrace;

import kd.epm.emr.business.cardtrace.handler.CardTraceEventHandler;
import kd.epm.emr.business.cardtrace.handler.CardTraceQueryHandler;

/** The handler of each card trace event ("query", "expand"); null for an event the page handles itself. */
public class CardTraceEventHandlerFactory {
    public static CardTraceEventHandler getHandler(String eventName) {
        return "query".equals(eventName) || "expand".equals(eventName) ? new CardTraceQueryHandler() : null;
    }
}
