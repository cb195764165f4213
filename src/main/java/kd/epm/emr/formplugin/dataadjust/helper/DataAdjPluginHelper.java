/*
 * Converts data-adjustment range scopes between two forms: rule scope dimensions holding
 * RuleMember lists, and flat DataAdjRangeVo rows keyed by field number. convertToRangeVo flattens
 * scopes into rows. convert2ScopeDim rebuilds scopes from form entry rows, using the model and
 * member caches to fill in names and numbers. A scope is either member based, giving one row per
 * member with an id and range, or condition based, giving one row per field that carries a JSON
 * list of opType/opValue pairs. The two methods map opType to the member number and opValue to the
 * member range, so a condition passes through both methods unchanged.
 */
package kd.epm.emr.formplugin.dataadjust.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.dataadjust.model.DataAdjRangeVo;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;

public class DataAdjPluginHelper {

    /**
     * Returns an empty immutable list for null or empty input; otherwise each scope adds either
     * one row per member or one condition row.
     */
    public static List<DataAdjRangeVo> convertToRangeVo(List<RuleScopeDim> scopes) {

        if (CollectionUtils.isEmpty(scopes)) {
            return Collections.emptyList();
        }
        List<DataAdjRangeVo> result = new ArrayList<>(16);

        for (RuleScopeDim scope : scopes) {

            // Only the first member's type decides the branch for the whole scope. A null or empty
            // member list gives "", which falls into the condition branch.
            String type = Optional.ofNullable(scope.getMembers())
                    .filter(e -> !e.isEmpty())
                    .map(e -> e.get(0))
                    .map(RuleMember::getType)
                    .orElse("");

            if (ScopeMemberTypeEnum.MEMBER.getType().equals(type)) {

                // Member rows carry the field number, the member id converted to Long and the
                // member's range string; the condition JSON stays null.
                result.addAll(scope
                        .getMembers()
                        .stream()
                        .map(e -> new DataAdjRangeVo(scope.getFieldNumber(),
                                LongUtil.toLong(e.getId()), e.getRange(), null))
                        .collect(Collectors.toList())
                );


            } else {

                // Each member becomes a map of opType to its number and opValue to its range. For
                // example, two members give a two-element list serialized into a single row; an
                // absent member list gives an empty list.
                List<Map<String, String>> condition = Optional.ofNullable(scope.getMembers())
                        .orElse(Collections.emptyList())
                        .stream()
                        .map(e -> MapInitHelper.ofMap("opType", e.getNumber(),
                                "opValue", e.getRange()))
                        .collect(Collectors.toList());

                // Condition rows leave memberId and scope null.
                result.add(new DataAdjRangeVo(
                        scope.getFieldNumber(), null, null,
                        JSONUtils.toString(condition)));

            }

        }

        return result;
    }

    /**
     * Groups entry rows by field number and builds one scope per field that the business model
     * knows; rows for unknown fields are dropped.
     */
    public static List<RuleScopeDim> convert2ScopeDim(long modelId, long bizModelId, DynamicObjectCollection dataRangeEntry) {

        if (CollectionUtils.isEmpty(dataRangeEntry)) {
            return Collections.emptyList();
        }
        // Both caches are looked up once and reused for every field and member below.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        List<RuleScopeDim> result = new ArrayList<>(16);


        // The order of the returned scopes follows the grouping map, not the order of the entry
        // rows.
        Map<String, List<DynamicObject>> rangeMap = dataRangeEntry.stream()
                .collect(Collectors.groupingBy(k -> k.getString("fieldnumber")));

        for (Map.Entry<String, List<DynamicObject>> kv : rangeMap.entrySet()) {

            RuleScopeDim scope = new RuleScopeDim();
            IBizModelDim bizModelDim = bizModel.getBizModelDim(kv.getKey());

            if (bizModelDim != null) {
                scope.setId(String.valueOf(bizModelDim.getId()));
                scope.setFieldNumber(kv.getKey());
                // This number is replaced by the dimension's own number below when the
                // business-model dimension has a dimension bean.
                scope.setNumber(bizModelDim.getNumber());
                scope.setName(bizModelDim.getNameString());

                List<RuleMember> members = new ArrayList<>(16);
                DimensionBean dim = bizModelDim.getDimensionBean();
                if (dim != null) {
                    scope.setNumber(dim.getNumber());
                    EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dim.getId());
                    // Each row becomes a member-type RuleMember, and rows whose memberid is not in
                    // the member cache are skipped.
                    for (DynamicObject dyn : kv.getValue()) {
                        RuleMember member = new RuleMember();
                        long memberId = dyn.getLong("memberid");
                        member.setId(String.valueOf(memberId));
                        MemberBean mb = emrMemberCache.getMember(memberId);

                        if (mb != null) {
                            member.setName(mb.getNameString());
                            member.setNumber(mb.getNumber());
                            member.setViewNumber(emrModelCache.getViewById(mb.getViewId()).getNumber());

                            member.setRange(dyn.getString("memberscope"));
                            // The display name of the range comes from the stored memberscope
                            // value through RangeEnum.
                            member.setRangeName(
                                    RangeEnum.getRangeByVal(member.getRange()).getName());
                            member.setType(ScopeMemberTypeEnum.MEMBER.getType());

                            members.add(member);

                        }

                    }
                } else {
                    // Only the first row's condition is read; any other rows with the same field
                    // number are ignored.
                    String condition = kv.getValue().get(0).getString("condition");
                    if (StringUtils.isNotBlank(condition)) {

                        List<Map<String, String>> conditonList = JSONUtils.parseArray(condition, Map.class);
                        for (Map<String, String> conditionMap : conditonList) {

                            RuleMember member = new RuleMember();
                            // opValue fills both name and range and opType fills number, reversing
                            // the mapping in convertToRangeVo.
                            member.setName(conditionMap.get("opValue"));
                            member.setNumber(conditionMap.get("opType"));
                            member.setRange(conditionMap.get("opValue"));
                            member.setType(ScopeMemberTypeEnum.FIELD.getType());
                            member.setDataType(bizModelDim.getDataType().getCode());
                            members.add(member);

                        }
                    }
                }
                // The scope is added even when no member could be resolved, leaving it with an
                // empty member list.
                scope.setMembers(members);
                result.add(scope);

            }

        }

        return result;

    }
}
