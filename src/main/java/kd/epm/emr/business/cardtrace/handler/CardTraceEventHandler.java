package kd.epm.emr.business.cardtrace.handler;

public interface CardTraceEventHandler {
}
