/*
 * filterEntityByVersion is the entry point. It works out the period's last day through periodEnd,
 * then loads the entity members with their change records. It drops members whose record in force
 * is a decrease, and members that have only later records. When the param asks for a sorted
 * dictionary, each kept member with a record in force is also entered there. periodEnd, number and
 * memberNumber turn year and period member ids into a date through the model and member caches.
 */
package kd.epm.emr.business.model.dimension;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Entity versioning: an organisation is in the structure of a year and period unless its change
 * record in force on the period's last day is a disposal (a decrease), or it takes effect later.
 * An organisation with no change record is always in.
 */
public class EntityVersioningUtil {

    /**
     * Matches the first run of digits in a member number.
     */
    private static final Pattern DIGITS = Pattern.compile("(\\d+)");

    private EntityVersioningUtil() {
    }

    public static Set<Long> filterEntityByVersion(FilterOrgStructParam param, Collection<Long> entityIds) {
        // Starts from every given id, in the given order; members are only ever removed from it.
        Set<Long> result = new LinkedHashSet<>(entityIds);
        Date date = periodEnd(param);
        // Without a usable year, the filter is skipped and every id is kept.
        if (date == null || entityIds.isEmpty()) {
            return result;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(param.getModelId());
        String entity = modelCache.getDimensionById(param.getEntityDimensionId()).getDimType().getMemberTreemodel();
        // Ids that load no member stay in the result.
        for (DynamicObject member : BusinessDataServiceHelper.load(entity, "id,number,bizchangerds",
                new QFilter("id", "in", entityIds).toArray())) {
            DynamicObject inForce = null;
            Date inForceDate = null;
            DynamicObjectCollection records = member.getDynamicObjectCollection("bizchangerds");
            for (DynamicObject record : records) {
                Date eff = date(record.get("bizeffdate"));
                // The record in force is the one with the latest effective date on or before the
                // period end. When dates are equal, the later record in the collection wins.
                // Records with no readable date are ignored.
                if (eff != null && !eff.after(date) && (inForceDate == null || !eff.before(inForceDate))) {
                    inForce = record;
                    inForceDate = eff;
                }
            }
            // Checked after the scan, which finds nothing for an empty collection; such members
            // are kept and are not entered in the dictionary.
            if (records.isEmpty()) {
                continue;
            }
            DynamicObject changeType = inForce == null ? null : inForce.getDynamicObject("changetype");
            // Example: with a period ending in March, an increase effective in January and a
            // decrease effective in March, the decrease is in force and the member is removed. A
            // member whose only record takes effect in May has nothing in force and is removed
            // too.
            if (inForce == null || changeType != null && ChangeEnum.Decrease.index.equals(changeType.getString("change"))) {
                result.remove(member.getLong("id"));
            } else if (param.isOpenSortedDictionary()) {
                EntityChangeRd rd = new EntityChangeRd();
                rd.setId(inForce.getLong("id"));
                rd.setEntityId(member.getLong("id"));
                rd.setChangeTypeId(changeType == null ? 0L : changeType.getLong("id"));
                rd.setPeriodId(param.getPeriodId());
                param.getSortedDictionary().put(member.getString("number"), member.getLong("id"), rd);
            }
        }
        return result;
    }

    /** A date value: a date, or its text (yyyy-MM-dd). */
    private static Date date(Object value) {
        // A Date is returned as it is; any other value is parsed as text.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            // Text that does not parse as yyyy-MM-dd gives null, so that record is never in force.
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(value));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The last day of the period of the year (numbers like FY2024 and M03 or Q1); null when unknown. */
    private static Date periodEnd(FilterOrgStructParam param) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(param.getModelId());
        // The year is the first digit run of the year member's number, e.g. FY2024 gives 2024.
        Integer year = number(modelCache, DimTypeEnum.Year, param.getYearId());
        Integer period = number(modelCache, DimTypeEnum.Period, param.getPeriodId());
        if (year == null) {
            return null;
        }
        // The period number is clamped to 1..12, e.g. M03 gives 3 and M15 gives 12; a period with
        // no digits means December.
        int month = period == null ? 12 : Math.min(12, Math.max(1, period));
        // A period number starting with Q counts quarters: Q1 ends in month 3 and Q4 in month 12.
        if (period != null && memberNumber(modelCache, DimTypeEnum.Period, param.getPeriodId()).toUpperCase().startsWith("Q")) {
            month = Math.min(12, period * 3);
        }
        Calendar calendar = Calendar.getInstance();
        // clear removes the current time, so the result is midnight at the start of the last day.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // Uses the month's own length, e.g. February of a leap year ends on day 29.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    private static Integer number(EpbsModelCache modelCache, DimTypeEnum type, Long memberId) {
        Matcher matcher = DIGITS.matcher(memberNumber(modelCache, type, memberId));
        // A number with no digits, including an empty one, gives null.
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private static String memberNumber(EpbsModelCache modelCache, DimTypeEnum type, Long memberId) {
        // A missing id, an id of 0, no dimension of that type or an unknown member all give an
        // empty number, which number() turns into null.
        if (memberId == null || memberId == 0L) {
            return "";
        }
        // The model's first dimension of that type is used.
        DimensionBean dim = modelCache.getDimensionCollection().stream()
                .filter(d -> d.getDimType().getDimTypeEnum() == type).findFirst().orElse(null);
        if (dim == null) {
            return "";
        }
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelCache.getModelId(), dim.getId());
        MemberBean member = memberCache.getMember(memberId);
        return member == null ? "" : member.getNumber();
    }
}
