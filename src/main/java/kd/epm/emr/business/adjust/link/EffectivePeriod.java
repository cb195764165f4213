/*
 * Immutable value for one effective-period line; EmrF7Util serializes lists of these into the
 * period picker's parameters. Null year or period ids are stored as 0, which getEffectiveKeys
 * widens to all leaf members, so the id getters never return null.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;

/** One line of a link mapping's effective periods: applicable or excepted, a year (or every year) and a period (0 for all). */
public class EffectivePeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ApplyTypeEnum applyType;
    private final YearScopeEnum yearScope;
    private final Long effectiveYearId;
    private final Long effectivePeriodId;

    public EffectivePeriod(ApplyTypeEnum applyType, YearScopeEnum yearScope, Long effectiveYearId, Long effectivePeriodId) {
        this.applyType = applyType;
        this.yearScope = yearScope;
        // Example: new EffectivePeriod(APPLICABLE, ALLYEAR, null, 5L) keeps year 0 and period 5.
        this.effectiveYearId = effectiveYearId == null ? 0L : effectiveYearId;
        this.effectivePeriodId = effectivePeriodId == null ? 0L : effectivePeriodId;
    }

    public ApplyTypeEnum getApplyType() { return applyType; }
    public YearScopeEnum getYearScope() { return yearScope; }
    public Long getEffectiveYearId() { return effectiveYearId; }
    public Long getEffectivePeriodId() { return effectivePeriodId; }
}
