/*
 * Maps each data-trace action to the form-event strategy that handles it. The map is filled once
 * when the class loads, and every caller gets the same strategy instance for a type. Both expand
 * actions use ExpandRowsStrategy and differ only in its flag, which is true for dynamic
 * calculation and false for summary.
 */
package kd.epm.emr.business.datatrace.utils;

import java.util.EnumMap;
import java.util.Map;

import kd.epm.emr.business.datatrace.strategy.DatatraceFormEventStrategy;
import kd.epm.emr.business.datatrace.strategy.ExpandRowsStrategy;
import kd.epm.emr.business.datatrace.strategy.RefreshDataStrategy;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;

/** The strategy for each data-trace action. */
public class DatatraceEventStrategyFactory {
    private static final Map<DataTraceStrategyTypeEnum, DatatraceFormEventStrategy> STRATEGIES = new EnumMap<>(DataTraceStrategyTypeEnum.class);

    static {
        STRATEGIES.put(DataTraceStrategyTypeEnum.REFRESH_DATA, new RefreshDataStrategy());
        STRATEGIES.put(DataTraceStrategyTypeEnum.EXPAND_SUMMARY, new ExpandRowsStrategy(false));
        STRATEGIES.put(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION, new ExpandRowsStrategy(true));
    }

    /**
     * Returns null for a type with no strategy in the map; every current constant has one.
     */
    public static DatatraceFormEventStrategy getStrategy(DataTraceStrategyTypeEnum type) {
        return STRATEGIES.get(type);
    }
}
