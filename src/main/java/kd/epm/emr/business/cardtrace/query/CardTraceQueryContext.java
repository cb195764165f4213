package kd.epm.emr.business.cardtrace.query;

public class CardTraceQueryContext implements java.io.Serializable {
}
