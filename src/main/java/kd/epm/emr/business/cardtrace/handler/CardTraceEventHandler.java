/*
 * Implementations receive the event's raw JSON text together with the trace context and return a
 * map of data.
 */
package kd.epm.emr.business.cardtrace.handler;

import java.util.Map;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/** Answers one event of the card trace page with the data the page shows next. */
public interface CardTraceEventHandler {
    Map<String, Object> handle(String eventData, CardTraceQueryContext context);
}
