package kd.epm.emr.business.cardtrace;

public class CardTraceEventHandlerFactory {
}
