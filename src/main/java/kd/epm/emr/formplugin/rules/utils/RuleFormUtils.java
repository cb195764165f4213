/*
 * Turns stored member selections into a map of member id to scope, and into display names and
 * numbers read from the member cache for a model and dimension. parseMemberToMap accepts either a
 * JSON object of id to scope or a comma-separated id list. expandMemberInfo then resolves each
 * entry through EmrMemberCache and buildMemberDisplayName, and collects the results in the paired
 * lists of MemberInfo.
 */
package kd.epm.emr.formplugin.rules.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class RuleFormUtils {

    /**
     * Blank input gives an empty map. A JSON object such as {"101":20} yields 101→20, with keys
     * and values converted from their string forms, and the LinkedHashMap keeps the input order.
     */
    public static Map<Long, Integer> parseMemberToMap(String mid) {
        if (StringUtils.isBlank(mid)) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> parse = JSONUtils.parse(mid, LinkedHashMap.class);
        Map<Long, Integer> result = new LinkedHashMap<>(16);
        if (parse != null) {
            parse.forEach((key, value) -> {
                result.put(LongUtil.toLong(key.toString()), Integer.valueOf(value.toString()));
            });
            return result;
        }
        // Reached only when JSON parsing returns null. Each non-blank piece becomes an id with
        // scope 10, so "101,,102" gives {101=10, 102=10}, and a repeated id keeps its first
        // position.
        String[] midSplit = mid.split(",");
        for (String s : midSplit) {
            if (StringUtils.isNotBlank(s)) {
                result.put(LongUtil.toLong(s), 10);
            }
        }
        return result;
    }

    public static String buildMemberDisplayName(MemberBean member, int scope) {
        // Scope 10 yields the bare name. Any other value appends a dot and the name of the
        // RangeEnum found for that value.
        if (scope == 10) {
            return member.getNameString();
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
        return member.getNameString() + "." + rangeEnum.getName();
    }

    /**
     * Same naming as buildMemberDisplayName, but the member is first fetched from the cache for
     * modelId and dimensionId. An id that is not found gives an empty string for any scope.
     */
    public static String buildMemberDisplayNameById(Long memberId, int scope, Long dimensionId, Long modelId) {
        if (scope == 10) {
            MemberBean member = EmrMemberCacheHelper.get(modelId, dimensionId).getMember(memberId);
            return member != null ? member.getNameString() : "";
        }
        MemberBean member = EmrMemberCacheHelper.get(modelId, dimensionId).getMember(memberId);
        if (member == null) {
            return "";
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
        return member.getNameString() + "." + rangeEnum.getName();
    }

    /**
     * 展开成员，按成员范围拼接显示名称（本身范围只显示名称，其余追加范围后缀）。
     * 缓存中不存在的成员将被跳过。
     *
     * @param midMap        成员 ID 与范围的映射
     * @param modelId       模型 ID
     * @param dimensionId   维度 ID
     * @return 展开后的 MemberInfo(memberNumbers, memberNames)
     */
    public static MemberInfo expandMemberInfo(Map<Long, Integer> midMap, long modelId, Long dimensionId) {
        MemberInfo info = new MemberInfo();
        if(midMap == null || midMap.isEmpty())
            return info;
        // The cache is fetched once and reused for every entry, and the output order follows
        // midMap's iteration order.
        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimensionId);
        midMap.forEach((mid, scope) -> {
            MemberBean member = emrMemberCache.getMember(mid);
            if (member != null) {
                String name = buildMemberDisplayName(member, scope);
                info.add(member.getNumber(), name);
            }
        });
        return info;
    }

    /**
     * Keeps numbers and names as parallel lists: add appends to both, so index i of each describes
     * the same member. The getters return the live lists.
     */
    public static class MemberInfo {
        List<String> numbers = new ArrayList<>(16);
        List<String> names = new ArrayList<>(16);

        public void add(String number, String name) {
            numbers.add(number);
            names.add(name);
        }
        public List<String> getNumbers() {
            return numbers;
        }
        public List<String> getNames() {
            return names;
        }
    }

}
