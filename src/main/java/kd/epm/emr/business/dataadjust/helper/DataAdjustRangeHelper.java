/*
 * Builds a scheme's data range as a map from lower-cased field number to a DataAdjRangeDetail, and
 * checks a field value against that map. A member row adds an "=" compare for every member in its
 * scope, with an optional QFilter on member numbers; a condition row adds each opType/opValue pair
 * from its JSON array. checkDataRange takes the map produced here and a FieldInfo and passes a
 * value that meets any one compare.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The data range of a scheme (its datarangeentry rows: fieldnumber, and memberid with memberscope for member fields,
 * or a condition JSON list of {opType, opValue} for other fields), and the check of a value against it.
 */
public class DataAdjustRangeHelper {
    private DataAdjustRangeHelper() {
    }

    public static Map<String, DataAdjRangeDetail> getSchemeDataRange(Long modelId, Long bizModelId, Long schemeId) {
        return getSchemeDataRange(modelId, bizModelId, schemeId, false);
    }

    /** By lower case field number; member fields allow the members of each member's range (and, when asked, a member filter of them). */
    public static Map<String, DataAdjRangeDetail> getSchemeDataRange(Long modelId, Long bizModelId, Long schemeId, boolean withQFilter) {
        Map<String, DataAdjRangeDetail> result = new HashMap<>();
        // A null scheme id, a scheme that no longer exists, or a scheme without a range entry
        // gives an empty map, and checkDataRange then lets every value pass.
        DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, DataAdjustSchemeHelper.SCHEME);
        if (scheme == null || !scheme.getDataEntityType().getProperties().containsKey("datarangeentry")) {
            return result;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("datarangeentry")) {
            String number = row.getString("fieldnumber");
            if (number == null) {
                continue;
            }
            String key = number.toLowerCase(Locale.ENGLISH);
            // Several rows for the same field merge into one detail, so their values become
            // alternatives of a single range.
            DataAdjRangeDetail detail = result.computeIfAbsent(key, k -> {
                DataAdjRangeDetail d = new DataAdjRangeDetail();
                d.setFieldNumber(k);
                return d;
            });
            // A nonzero member id marks a member row; otherwise the row's condition JSON is used,
            // if any.
            long memberId = row.getLong("memberid");
            if (memberId != 0L) {
                IBizModelDim field = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDim(number);
                // The member is looked up in the member cache of the field's dimension; an unknown
                // field or member adds nothing for that row.
                MemberBean member = field == null ? null : EmrMemberCacheHelper.get(modelId, field.getDimensionId()).getMember(memberId);
                if (member != null) {
                    String scope = row.getString("memberscope");
                    // An empty scope means the member alone. An unrecognised scope string gives
                    // null here, which the loop below also treats as the member alone.
                    RangeEnum range = scope == null || scope.isEmpty() ? RangeEnum.ONLY : RangeEnum.getRangeByVal(scope);
                    List<String> numbers = new ArrayList<>();
                    for (MemberBean m : member.getMembers(range == null ? RangeEnum.ONLY : range)) {
                        detail.getOperValues().add(new DataAdjRangeDetail.OperValue(m.getNumber(), "="));
                        numbers.add(m.getNumber());
                    }
                    if (withQFilter) {
                        QFilter f = new QFilter("number", "in", numbers);
                        // When several member rows name the same field, their filters are OR-ed
                        // together.
                        detail.setEunmFilter(detail.getEunmFilter() == null ? f : detail.getEunmFilter().or(f));
                    }
                }
            } else if (row.getString("condition") != null) {
                // The condition is a JSON array of objects, each with opValue and opType.
                for (Object o : JSON.parseArray(row.getString("condition"))) {
                    JSONObject c = (JSONObject) o;
                    detail.getOperValues().add(new DataAdjRangeDetail.OperValue(c.get("opValue"), c.getString("opType")));
                }
            }
        }
        return result;
    }

    /** A value passes when the field has no range, or the value meets any one of the range's compared values. */
    public static boolean checkDataRange(Map<String, DataAdjRangeDetail> config, FieldInfo field, Object value) {
        // The detail is found by FieldInfo's lower-cased number, the same key used when the map
        // was built.
        DataAdjRangeDetail detail = config == null ? null : config.get(field.getLowerCaseNumber());
        if (detail == null || detail.getOperValues().isEmpty()) {
            return true;
        }
        if (value instanceof DynamicObject) {
            // A base-data value is compared by its number, which is how member values are stored
            // in the range.
            value = ((DynamicObject) value).get("number");
        }
        for (DataAdjRangeDetail.OperValue ov : detail.getOperValues()) {
            if (meets(value, ov.getQcpType(), ov.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean meets(Object value, String op, Object target) {
        // Null matches only null, so a null value fails every compare against a non-null target,
        // "<>" included.
        if (value == null || target == null) {
            return value == null && target == null;
        }
        int cmp;
        try {
            // When both sides parse as decimals, they are compared by number: "10" against "9.5"
            // gives 1, and "1.0" against "1" gives 0.
            cmp = new BigDecimal(value.toString()).compareTo(new BigDecimal(target.toString()));
        } catch (NumberFormatException e) {
            // Otherwise the strings are compared character by character, so "B" sorts before "a"
            // and "10" before "9".
            cmp = value.toString().compareTo(target.toString());
        }
        // A null operator, or one not listed here, is treated as equality.
        switch (op == null ? "=" : op) {
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case "<>":
            case "!=": return cmp != 0;
            default: return cmp == 0;
        }
    }
}
