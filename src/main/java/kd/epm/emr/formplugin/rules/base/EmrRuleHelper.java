/*
 * Builds rule scopes and factors from document rows, validates typed field values, turns rules
 * into display strings, and looks up business-model dimension ids. `createFromDoc` and
 * `createFactorFromDoc` parse the JSON in each row's `memberstr` and `fieldstr` into
 * `RuleScopeDim` and `RuleFactor` objects. The `...ShowValue` and `...ShowName` methods then
 * format those objects as text. All of them go through `getMemberStr`, which uses
 * `getRuleMemberName` for dimension members and `getSingleFieldString` for field conditions;
 * `mergeFieldString` joins the included and excluded parts. Display lookups read
 * `EpbsModelCacheHelper`/`EpbsMemberCacheHelper`, and the id helpers read `EmrModelCacheHelper`,
 * all keyed by model id.
 */
package kd.epm.emr.formplugin.rules.base;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareFactorAcceptObjectEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Stateless static helpers; the only shared data are the format strings and the regex below.
 */
public class EmrRuleHelper {

    /**
     * Accepts an optional leading minus, digits and an optional fraction: "-3" and "2.50" match,
     * while ".5", "1e3" and " 2" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    /**
     * Returns an empty list for an empty collection. Otherwise it returns one scope per row id
     * whose parsed members or excepts are non-empty, in first-seen order.
     */
    public static List<RuleScopeDim> createFromDoc(DynamicObjectCollection collection) {
        List<RuleScopeDim> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        // Keyed by row id so the dimension branch and the field branch of one row share a single
        // entry; a LinkedHashMap keeps the rows in input order.
        Map<String, RuleScopeDim> scopeDims = new LinkedHashMap<>(16);
        for (DynamicObject obj : collection) {
            RuleScopeDim scopeDim = new RuleScopeDim();
            long id = obj.getLong("id");
            scopeDim.setId(Long.toString(id));
            scopeDim.setName(obj.getString("name"));
            scopeDim.setFieldNumber(obj.getString("number"));
            String memberStr = obj.getString("memberstr");
            String memberName = obj.getString("members");
            // The dimension branch needs both the `members` column and the `memberstr` JSON to be
            // non-empty; its number comes from `dimnumber`.
            if (!Strings.isNullOrEmpty(memberName) && !Strings.isNullOrEmpty(memberStr)) {
                RuleScopeDim dim = JSONUtils.parse(memberStr, RuleScopeDim.class);
                // An unparsable or member-less `memberstr` skips the whole row, so its `fieldstr`
                // is not read either.
                if (dim == null || dim.getMembers() == null) {
                    continue;
                }
                //不是空才添加进去，否则不添加
                if (dim.getMembers() != null && !dim.getMembers().isEmpty()
                    || dim.getExcepts() != null && !dim.getExcepts().isEmpty()) {
                    scopeDim.setMembers(dim.getMembers());
                    scopeDim.setExcepts(dim.getExcepts());
                    scopeDim.setNumber(obj.getString("dimnumber"));
                    scopeDims.put(scopeDim.getId(), scopeDim);
                }
            }

            // If the row also has `fieldstr`, the field values overwrite the members, excepts and
            // number (now taken from `number`) on the same object that may already sit in the map.
            String fieldStr = obj.getString("fieldstr");
            if (StringUtils.isNotBlank(fieldStr)) {
                RuleScopeDim fieldDim = JSONUtils.parse(fieldStr, RuleScopeDim.class);
                scopeDim.setMembers(fieldDim.getMembers());
                scopeDim.setExcepts(fieldDim.getExcepts());
                scopeDim.setNumber(obj.getString("number"));
                //不是空才添加进去，否则不添加
                if (scopeDim.getMembers() != null && !scopeDim.getMembers().isEmpty()
                    || scopeDim.getExcepts() != null && !scopeDim.getExcepts().isEmpty()) {
                    scopeDims.put(scopeDim.getId(), scopeDim);
                }
            }

        }
        // Only scopes with at least one member or except reach the result.
        result.addAll(scopeDims.values());
        return result;
    }

    /**
     * Parses factors from rows much like `createFromDoc`, but without deduplicating by id. Only
     * the members are copied from the JSON.
     */
    public static List<RuleFactor> createFactorFromDoc(DynamicObjectCollection collection) {
        List<RuleFactor> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        for (DynamicObject obj : collection) {
            RuleFactor factor = new RuleFactor();
            long id = obj.getLong("id");
            factor.setId(Long.toString(id));
            factor.setName(obj.getString("name"));
            factor.setNumber(obj.getString("number"));

            // A blank `memberstr` falls through to `fieldstr`; a parsed value with null members
            // skips the row.
            String memberStr = obj.getString("memberstr");
            if (StringUtils.isNotBlank(memberStr)) {
                RuleFactor x = JSONUtils.parse(memberStr, RuleFactor.class);
                if (x == null || x.getMembers() == null) {
                    continue;
                }
                factor.setMembers(x.getMembers());
                result.add(factor);
            }
            // The field JSON is read as a `RuleScopeDim`, and only its member list is used for the
            // factor.
            String fieldStr = obj.getString("fieldstr");
            if (StringUtils.isNotBlank(fieldStr)) {
                RuleScopeDim fieldDim = JSONUtils.parse(fieldStr, RuleScopeDim.class);
                if (fieldDim != null && fieldDim.getMembers() != null) {
                    factor.setMembers(fieldDim.getMembers());
                    result.add(factor);
                }
            }

        }
        return result;
    }

    private static String FORMATE_STR = "%s[%s]";

    /**
     * Builds text such as "Name[(A.r1,B.r2),C.r3.removed]" for each scope. Scopes that produce no
     * text are dropped, and the rest are joined with commas. An empty input gives null, not "".
     */
    public static String convertRuleScopeDimToShowValue(List<RuleScopeDim> scopes) {
        if (CollectionUtils.isEmpty(scopes)) {
            return null;
        }
        // No member cache is passed, so member names come from the names stored in the rule.
        String result = scopes.stream().map(e -> {
            String memberStr = getMemberStr(null, e.getMembers(), false);
            String exceptStr = getMemberStr(null, e.getExcepts(), true);
            String result1 = mergeFieldString(memberStr, exceptStr);
            if (StringUtils.isBlank(result1)) {
                return "";
            }
            return String.format(FORMATE_STR, e.getName(), result1);
        }).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));


        return result;
    }

    private static String FACTOR_FORMATE_STR = "%s@%s";

    /**
     * Formats each factor as "Name@members", for example "Account@(A.r1,B.r2)". Factors without
     * members are dropped, and an empty list gives null.
     */
    public static String convertRuleFactorToShowValue(List<RuleFactor> ruleFactors) {
        if (CollectionUtils.isEmpty(ruleFactors)) {
            return null;
        }
        String str = ruleFactors.stream().map(e -> {
            String memberStr = getMemberStr(null, e.getMembers(), false);
            if (StringUtils.isBlank(memberStr)) {
                return "";
            }
            return String.format(FACTOR_FORMATE_STR, e.getName(), memberStr);
        }).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.joining(","));
        return str;
    }

    public static String getMemberStr(EpbsMemberCache epbsMemberCache, List<RuleMember> members, boolean isExcept) {
        return getMemberStr(epbsMemberCache, members, isExcept, false);
    }

    /**
     * 获取规则中的成员字符串
     *
     * @param isLockRange      为true时成员名后不拼接区间名称
     */
    public static String getMemberStr(EpbsMemberCache epbsMemberCache, List<RuleMember> members, boolean isExcept, boolean isLockRange
    ) {
        // A null or empty list gives "". Otherwise each member is rendered and the results are
        // joined with commas. The joined text is wrapped in parentheses only when there is more
        // than one member and the list is not an except list.
        if (CollectionUtils.isEmpty(members)) {
            return "";
        }
        String str = members.stream().map(k -> {
            String itemName = "";
            // Members whose type is null or FIELD are shown as field conditions; all other types
            // are shown as dimension members.
            if (k.getType() != null && !ScopeMemberTypeEnum.FIELD.getType().equals(k.getType())) {
                if (StringUtils.isNotEmpty(k.getText())) {
                    itemName = k.getText();
                } else {
                    // Preset text wins. Without it the display is "memberName.rangeName", for
                    // example "Sales.children"; with `isLockRange` only "Sales" is shown.
                    itemName = getRuleMemberName(epbsMemberCache, k) + (isLockRange ? "" : ("." + k.getRangeName()));
                    if (isExcept) {
                        // Except members get the localized removal suffix added through the `%s`
                        // placeholder.
                        itemName = ResManager.loadKDString("%s.移除", "EmrRuleHelper_1", "epm-emr-formplugin", itemName);
                    }
                }
            } else {
                itemName = getSingleFieldString(k);
            }
            return itemName;
        }).collect(Collectors.collectingAndThen(Collectors.joining(","), result -> {
            // Example: members A and B (not excepts) give "(A.r,B.r)"; a single member or an
            // except list stays unwrapped.
            return members.size() > 1 && !isExcept ? "(" + result + ")" : result;
        }));

        return str;

    }

    public static RuleExpressionItem getRuleExpressionItem(List<RuleFactor> ruleFactors) {
        RuleExpressionItem item = new RuleExpressionItem();
        item.setRuleFactors(ruleFactors);
        return item;
    }

    /**
     * Blank values always pass. Only numeric, currency and ratio types are checked; every other
     * data type returns true.
     */
    public static boolean checkFieldValue(BizModelErDataTypeEnum bizModelErDataTypeEnum, String fieldValue, String scopeType) {

        if (StringUtils.isBlank(fieldValue)) {
            return true;
        }
        switch (bizModelErDataTypeEnum) {

            case NUMBER:
            case CURRENCY:
            case RATIO:
                if (FieldConditionEnum.IN.getCode().equals(scopeType)) {
                    // For IN conditions each comma-separated part must be numeric, so "1,2.5"
                    // passes and "1, 2" fails because of the space.
                    String[] split = fieldValue.split(",");
                    for (String s : split) {
                        if (!isNumeric(s)) {
                            return false;
                        }
                    }
                } else {
                    if (!isNumeric(fieldValue)) {
                        return false;
                    }
                }

                break;
        }
        return true;
    }

    private static boolean isNumeric(String str) {
        return NUMBER_PATTERN.matcher(str).matches();
    }

    /**
     * Uses the business-model dimension mapping, i.e. not a data-domain field.
     */
    public static String getScopeDimsShowName(Long modelId, Long bizModelId, List<RuleScopeDim> scopeDims, boolean isLockRange) {
        return getScopeDimsShowName(modelId, bizModelId, scopeDims, isLockRange, false);
    }

    /**
     * 获取作用域的展示值
     *
     * @param isLockRange 为true时只显示成员，不带维度名和区间名
     * @param isDomain    数据域字段
     */
    public static String getScopeDimsShowName(Long modelId, Long bizModelId, List<RuleScopeDim> scopeDims, boolean isLockRange, boolean isDomain) {
        // Returns "" for no scopes. Otherwise each scope is rendered, blank results are dropped,
        // and the rest are joined with commas.
        if (CollectionUtils.isEmpty(scopeDims)) {
            return "";
        }
        String collect = scopeDims.stream().map(e -> {
            String name = getScopeDimShowName(modelId, bizModelId, e, isLockRange, isDomain);
            return name;
        }).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
        return collect;

    }

    /**
     * 获取单个作用域维度的展示值，非数据域
     */
    public static String getScopeDimShowName(Long modelId, Long bizModelId, RuleScopeDim scopeDim, boolean isLockRange) {
        return getScopeDimShowName(modelId, bizModelId, scopeDim, isLockRange, false);

    }

    /**
     * 获取单个作用域维度的展示值
     *
     * @param isLockRange 为true时只显示成员，不带维度名和区间名
     * @param isDoamin    是否是数据域
     */
    public static String getScopeDimShowName(Long modelId, Long bizModelId, RuleScopeDim scopeDim, boolean isLockRange, boolean isDoamin) {
        // A null scope gives "". Otherwise the member cache is resolved, the members and excepts
        // are rendered, an optional share-factor prefix is added, and the dimension name is
        // wrapped around the result.
        if (scopeDim == null) {
            return "";
        }
        Long filedId = LongUtil.toLong(scopeDim.getId());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        EpbsMemberCache epbsMemberCache = null;
        try {
            //维度id和bizmodeldim Id不同
            Long dimId = filedId;
            // Outside data domains the scope id refers to a business-model dimension, whose
            // dimension id is the key for the member cache; for data domains the scope id is used
            // directly.
            if (!isDoamin) {
                BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filedId.longValue());
                if (bizModelDim != null) {
                    dimId = bizModelDim.getDimensionId();
                }
            }
            // The member cache is only fetched when the resolved dimension id is set.
            if (IDUtils.isNotNull(dimId)) {
                epbsMemberCache = EpbsMemberCacheHelper.get(modelId.longValue(), dimId.longValue());
            }
        } catch (Exception e) {
            epbsMemberCache = null;
        }


        // Both parts use the same cache; `isLockRange` suppresses range names in both.
        String memberStr = getMemberStr(epbsMemberCache, scopeDim.getMembers(), false, isLockRange);
        String exceptStr = getMemberStr(epbsMemberCache, scopeDim.getExcepts(), true, isLockRange);

        String result = mergeFieldString(memberStr, exceptStr);

        /**
         * 如果是共享因子的，则给作用范围添加一个摘要：映射：
         */
        String preffix = "";
        // Only share-factor scopes outside data domains get a prefix: the mapping name (queried by
        // id within this business model) and, for receivers other than dimension members, the
        // receiver's name.
        if (scopeDim instanceof ShareFactorScopeDim && !isDoamin) {
            Long mappingId = ((ShareFactorScopeDim) scopeDim).getMappingId();
            if (IDUtils.isNotNull(mappingId)) {
                DynamicObject mappingDyn = QueryServiceHelper.queryOne("emr_mapping_relation", "id,name", new QFilter("id", "=", mappingId)
                        .and("bizmodel", "=", bizModelId).toArray());
                if (mappingDyn != null) {
                    preffix = ResManager.loadKDString("映射：%1$s;", "EmrRuleHelper_2", "epm-emr-formplugin", mappingDyn.getString("name"));
                }
            }

            String acceptObject = ((ShareFactorScopeDim) scopeDim).getAcceptObject();
            ShareFactorAcceptObjectEnum acceptObjectEnum = ShareFactorAcceptObjectEnum.getByCode(acceptObject);
            if (acceptObjectEnum != null && acceptObjectEnum != ShareFactorAcceptObjectEnum.DIM_MEMBER) {
                //非维度成员的接收对象，在前缀中加上接收对象名称
                preffix += acceptObjectEnum.getName();
            }
        }
        // With no members the prefix alone is returned, which may be "".
        if (StringUtils.isEmpty(result)) {
            return preffix;
        }
        //{维度[简单成员\区间\变量]} 或 字段
        String ruleScopeName = scopeDim.getName();
        // The name shown is the business-model dimension's current name where one exists,
        // otherwise the name stored in the scope.
        if (!isDoamin && IDUtils.isNotNull(bizModelId)) {
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
            if (bizModelBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(scopeDim.getId());
                if (bizModelDim != null) {
                    ruleScopeName = bizModelDim.getNameString();
                }
            }
        }
        // A blank name or `isLockRange` shows only the members, still with the prefix.
        if (StringUtils.isBlank(ruleScopeName) || isLockRange) {
            return preffix + result;
        }

        // Example: prefix "", name "Entity", result "(A.r,B.r)" gives "Entity[(A.r,B.r)]".
        return preffix + String.format(FORMATE_STR, ruleScopeName, result);
    }

    /**
     * Joins the non-blank displays of the factors with commas, or returns "" for no factors.
     */
    public static String getRuleFactorsShowValue(Long modelId, Long bizModelId, List<RuleFactor> ruleFactors) {
        if (CollectionUtils.isEmpty(ruleFactors)) {
            return "";
        }
        String collect = ruleFactors.stream().map(e -> {
            String name = getRuleFactorShowValue(modelId, bizModelId, e);
            return name;
        }).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
        return collect;
    }


    /**
     * Works like `getScopeDimShowName` for the business-model case, but with no excepts, no prefix
     * and no range lock. The output format is "Name@members".
     */
    public static String getRuleFactorShowValue(Long modelId, Long bizModelId, RuleFactor ruleFactor) {
        if (ruleFactor == null) {
            return "";
        }
        Long filedId = LongUtil.toLong(ruleFactor.getId());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        EpbsMemberCache epbsMemberCache;
        try {
            //维度id和bizmodeldim Id不同
            Long dimId = filedId;
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filedId.longValue());
            if (bizModelDim != null) {
                dimId = bizModelDim.getDimensionId();
            }
            // Unlike the scope version there is no null-id check here; any failure drops to the
            // null-cache fallback.
            epbsMemberCache = EpbsMemberCacheHelper.get(modelId.longValue(), dimId.longValue());
        } catch (Exception e) {
            epbsMemberCache = null;
        }
        String memberStr = getMemberStr(epbsMemberCache, ruleFactor.getMembers(), false);
        if (StringUtils.isBlank(memberStr)) {
            return "";
        }

        //{维度[简单成员\区间\变量]}
        String ruleFactorName = ruleFactor.getName();
        // The model cache is null-checked before the name lookup, since the earlier use of it sits
        // inside the try block.
        if (epbsModelCache != null && IDUtils.isNotNull(bizModelId)) {
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
            if (bizModelBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(ruleFactor.getId());
                if (bizModelDim != null) {
                    ruleFactorName = bizModelDim.getNameString();
                }
            }
        }

        // Example: name "Account", members "(X.r,Y.r)" gives "Account@(X.r,Y.r)".
        return String.format(FACTOR_FORMATE_STR, ruleFactorName, memberStr);
    }

    /**
     * 获取成员名称
     */
    private static String getRuleMemberName(EpbsMemberCache epbsMemberCache, RuleMember ruleMember) {


        // With no cache the stored name is used, or the range text when the name is blank. With a
        // cache the live member name is used, falling back to the stored name if the id is
        // unknown.
        if (ruleMember == null) {
            return "";
        }
        if (epbsMemberCache == null) {
            return StringUtils.isBlank(ruleMember.getName()) ? ruleMember.getRange() : ruleMember.getName();
        }
        MemberBean member = epbsMemberCache.getMember(LongUtil.toLong(ruleMember.getId()));
        return member == null ? ruleMember.getName() : member.getNameString();
    }


    /**
     * 获取字段的名字，isMetric为true时按指标处理
     */
    private static String getNamesFromFieldIds(Long modelId, Long bizModelId, List<Long> fieldIds, boolean isMetric) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
        // For a metric lookup on a multi-and-not-ext model, the money field constant is returned
        // whatever ids were passed, even none.
        if (isMetric && bizModelBean.isMultiAndNotExtModel()) {
            //多情形指标就是币种字段
            return FacTabFieldDefEnum.FIELD_MONEY.getField();
        }
        if (CollectionUtils.isEmpty(fieldIds)) {
            return "";
        }

        // Ids with no matching business-model dimension are silently skipped, so the result may
        // hold fewer names than ids.
        String filedStr = fieldIds.stream().map(bizModelBean::getBizModelDim).
                filter(Objects::nonNull).
                map(IBean::getNameString).
                collect(Collectors.joining(","));
        return filedStr;
    }

    public static String getMetricName(Long modelId, Long bizModelId, List<Long> fieldIds) {
        return getNamesFromFieldIds(modelId, bizModelId, fieldIds, true);
    }

    public static String getFiledNameString(Long modelId, Long bizModelId, List<Long> fieldIds) {
        return getNamesFromFieldIds(modelId, bizModelId, fieldIds, false);
    }


    /**
     * @param isDim true 获取 维度id，否则返回字段id
     */
    public static Set<Long> getIdsByDimType(BizModelBean bizModel, Set<String> dimTypes, boolean isDim) {
        // Returns dimension ids when `isDim` is true, otherwise business-model dimension ids, but
        // only for dimensions whose type value is in `dimTypes`. An empty type set gives an empty
        // set.
        if (CollectionUtils.isEmpty(dimTypes)) {
            return Collections.emptySet();
        }
        Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
        Set<Long> result = bizModelDimCollection.stream().map(bizModelDim -> {
            Long dimensionId = bizModelDim.getDimensionId();
            // Dimensions without a dimension id or with an unlisted type become 0L before the
            // `isNotNull` filter below.
            if (IDUtils.isNotNull(dimensionId) && dimTypes.contains(bizModelDim.getDimType().getValue())) {
                return isDim ? dimensionId : bizModelDim.getId();
            } else {
                return 0L;
            }
        }).filter(IDUtils::isNotNull).collect(Collectors.toSet());
        return result;
    }

    /**
     * 获取不包含指标的bizmodel Id
     */
    public static Set<Long> getNotContainMetricBizModelIds(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return Collections.emptySet();
        }

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Collection<BizModelBean> bizModelCollection = emrModelCache.getBizModelCollection();
        // Drops multi-and-not-ext models first, then keeps models where no dimension is a metric.
        Set<Long> collect = bizModelCollection.stream().filter(bizModelBean -> !bizModelBean.isMultiAndNotExtModel()).filter(bizModelBean -> {
            Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
            return bizModelDimCollection.stream().noneMatch(IBaseBizModelDim::isMetric);
        }).map(BaseBean::getId).collect(Collectors.toSet());

        return collect;
    }

    /**
     * 获取不包含某种维度类型的bizmodel id
     *
     * @param dimType 维度类型
     */
    public static Set<Long> getNotContainDimTypeBizModelIds(Long modelId, DimTypeEnum dimType) {
        if (dimType == null) {
            return Collections.emptySet();
        }

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Collection<BizModelBean> bizModelCollection = emrModelCache.getBizModelCollection();
        // Keeps business models where no dimension has the given type; with no business models the
        // result is empty.
        Set<Long> collect = bizModelCollection.stream().filter(bizModelBean -> {
            Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
            return bizModelDimCollection.stream().noneMatch(bizModelDim -> bizModelDim.getDimType() == dimType);
        }).map(BaseBean::getId).collect(Collectors.toSet());

        return collect;
    }

    /**
     * 重新设置规则中的字段的编码
     */
    public static void changeRuleScopeDimNumber(Long modelId, Long bizModelId, List<RuleScopeDim> scopes) {
        if (scopes == null) {
            return;
        }
        // Updates the scopes in place; a scope whose id matches no business-model dimension keeps
        // its old number.
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        for (RuleScopeDim scope : scopes) {
            Long fieldId = LongUtil.toLong(scope.getId());
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId.longValue());
            if (bizModelDim != null) {
                scope.setNumber(bizModelDim.getNumber());
            }
        }

    }

    /**
     * Returns the ids of the business model's metric dimensions, in collection order.
     */
    public static List<Long> getBizModelMetricIds(Long modelId, Long bizModelId) {
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        return bizModelBean.getBizModelDimCollection().stream().filter(IBaseBizModelDim::isMetric).map(IBaseBizModelDim::getId).collect(Collectors.toList());

    }

    /**
     * Joins the non-empty parts with a comma: ("(A,B)", "C.removed") gives "(A,B),C.removed", ("",
     * "X") gives "X", and two empty parts give "".
     */
    public static String mergeFieldString(String iStr, String eStr) {
        String[] arr = {iStr, eStr};
        String result = Arrays.stream(arr).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
        return result;
    }

    /**
     * 获取包含或者排除字段的显示值
     */
    public static String getFieldString(List<RuleMember> includes, boolean isInclude) {
        // The parenthesis rule is the reverse of `getMemberStr`'s flag: wrapping happens for
        // includes with more than one member.
        String str = includes.stream().map(EmrRuleHelper::getSingleFieldString).collect(Collectors.collectingAndThen(Collectors.joining(","), result -> {
            return includes.size() > 1 && isInclude ? "(" + result + ")" : result;
        }));
        return str;
    }

    /**
     * 获取单个字段展现
     */
    public static String getSingleFieldString(RuleMember member) {

        // Enum fields always show the member name, whatever the condition.
        if (BizModelErDataTypeEnum.ENUMTP.getCode().equals(member.getDataType())) {
            return member.getName();
        }

        // The text is used only when the range is empty and the text is not; otherwise the range
        // is shown, even if it is empty.
        String value = StringUtils.isEmpty(member.getRange()) && StringUtils.isNotEmpty(member.getText()) ? member.getText() : member.getRange();
        FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCode(member.getNumber());
        String rst = "";
        // Example: range "1,2" gives "IN(1,2)" under IN and "NOT IN(\"1,2\")" under NOT_IN.
        // IS_NULL and IS_NOT_NULL ignore the value, and any other condition gives "".
        switch (fieldConditionEnum) {
            case EQUAL: {
                rst += value;
                break;
            }
            case IN: {
                rst += "IN(" + value + ")";
                break;
            }
            case LIKE: {
                rst += "LIKE(\"" + value + "\")";

                break;
            }
            case NOT_EQUAL: {
                rst += "NOT(\"" + value + "\")";

                break;

            }
            case NOT_IN: {
                rst += "NOT IN(\"" + value + "\")";

                break;
            }
            case IS_NULL: {

                rst = ResManager.loadKDString("为空", "EmrRuleHelper_4", "epm-emr-formplugin");
                break;
            }
            case IS_NOT_NULL: {
                rst = ResManager.loadKDString("不为空", "EmrRuleHelper_3", "epm-emr-formplugin");
                break;
            }
        }

        return rst;
    }

    /**
     * 枚举字段添加前缀
     *
     * @param key        real key
     */
    public static String getConditionKey(RuleMember ruleMember, String key, boolean isFactorFieldFillIn) {
        String realKey = key;

        // Only enum fields change: key "f01" becomes "enumf01", or "enumf011" when
        // `isFactorFieldFillIn` is true; other types return the key unchanged.
        if (BizModelErDataTypeEnum.ENUMTP.getCode().equals(ruleMember.getDataType())) {
            realKey = "enum" + key;
            if (isFactorFieldFillIn) {
                realKey += "1";
            }
        }
        return realKey;
    }

}
