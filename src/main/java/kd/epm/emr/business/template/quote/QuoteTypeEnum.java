package kd.epm.emr.business.template.quote;

public enum QuoteTypeEnum {
;
}
