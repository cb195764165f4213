/*
 * Names the actions of the data trace page; DatatraceEventStrategyFactory maps each one to a
 * strategy.
 */
package kd.epm.emr.business.enums;

/** The event strategies of the data trace page. */
public enum DataTraceStrategyTypeEnum {
    REFRESH_DATA,
    EXPAND_DYNAMIC_CALCULATION,
    EXPAND_SUMMARY
}
