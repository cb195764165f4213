/*
 * Loads the link mapping heads of a model and business model into LinkageConfiguration objects.
 * Each holds base info decoded from the serialized "scopedata" column, plus one LinkageItem per
 * linkmapping row with its member ranges per dimension. Configurations are kept by id in a static
 * map shared by all callers. Every load refreshes that map, and entries are dropped only by
 * clearLinkMappingConfigCache. The other methods work on loaded configurations:
 * initAttrLinkMapping picks the ones that apply to each org in a period, findToCheckDimList and
 * buildDynamicDictionary index link rows by member, and checkIsMatch tests one row against a
 * cell's members.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Link mappings (emr_linkmappingentity): reads them as configurations (kept in a cache until they
 * change) and tells which dimensions a link row may range over.
 */
public class AdjustLinkMappingHelper {
    /** Dimension types a link row cannot range over: they are fixed by the adjustment itself. */
    public static final Set<DimTypeEnum> NOSUPPORT_LINKDIM_INDEX = new HashSet<>(Arrays.asList(
            DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period, DimTypeEnum.Process, DimTypeEnum.Currency));

    /**
     * Keyed by configuration id alone and shared across threads. An entry stays until it is
     * cleared, even if its stored row changes.
     */
    private static final Map<Long, LinkageConfiguration> CACHE = new ConcurrentHashMap<>();

    /** Forgets the cached configurations (all of them for null). */
    public static void clearLinkMappingConfigCache(Collection<Long> ids) {
        // Null clears everything, while an empty collection removes nothing.
        if (ids == null) {
            CACHE.clear();
        } else {
            ids.forEach(CACHE::remove);
        }
    }

    public static LinkageConfiguration queryLinkMappingConfigById(Long modelId, Long bizModelId, Long id) {
        // Returns null when the id is neither cached nor stored in the pair.
        return queryLinkMappingConfigByIds(modelId, bizModelId, new HashSet<>(Arrays.asList(id))).get(id);
    }

    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByIds(Long modelId, Long bizModelId, Set<Long> ids) {
        Map<Long, LinkageConfiguration> map = new LinkedHashMap<>();
        Set<Long> missing = new HashSet<>();
        for (Long id : ids) {
            // A cached entry is returned by id alone, without checking the model pair passed in.
            if (CACHE.containsKey(id)) {
                map.put(id, CACHE.get(id));
            } else {
                missing.add(id);
            }
        }
        // Only the ids missing from the cache are queried, in one load. Cached entries come first
        // in the result, then loaded ones in number order. Ids not found are left out.
        if (!missing.isEmpty()) {
            map.putAll(queryLinkMappingConfigByQFBuilder(modelId, bizModelId, new QFBuilder("id", "in", missing)));
        }
        return map;
    }

    /** The business model's configurations that pass the filter (all of them for null). */
    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByQFBuilder(Long modelId, Long bizModelId, QFBuilder builder) {
        // The model and business model conditions are always applied, and the caller's conditions
        // are added to them.
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("bizmodel", "=", bizModelId);
        if (builder != null) {
            qf.add(Arrays.asList(builder.toArray()));
        }
        Map<Long, LinkageConfiguration> map = new LinkedHashMap<>();
        for (DynamicObject head : BusinessDataServiceHelper.load(LinkageMappingBaseInfo.ENTITY, "", qf.toArray(), "number")) {
            LinkageConfiguration conf = toConfiguration(modelId, bizModelId, head);
            // Each loaded configuration replaces any cached entry with the same id.
            CACHE.put(conf.getBaseInfo().getId(), conf);
            map.put(conf.getBaseInfo().getId(), conf);
        }
        return map;
    }

    private static LinkageConfiguration toConfiguration(Long modelId, Long bizModelId, DynamicObject head) {
        String scope = head.getString("scopedata");
        // Null or empty "scopedata" gives a new base info. Either way, the head's id, number, name
        // and description are then set over it, along with the pair passed in.
        LinkageMappingBaseInfo info = scope == null || scope.isEmpty() ? new LinkageMappingBaseInfo() : ObjectSerialUtil.deSerializedBytes(scope);
        info.setId(head.getLong("id"));
        info.setModelId(modelId);
        info.setBizModelId(bizModelId);
        info.setNumber(head.getString("number"));
        info.setName(new kd.bos.dataentity.entity.LocaleString(head.getString("name")));
        info.setDescription(head.getString("description"));
        LinkageConfiguration conf = new LinkageConfiguration(info);
        if (head.containsProperty("linkmapping")) {
            for (DynamicObject row : head.getDynamicObjectCollection("linkmapping")) {
                // The row id is 0 when the row has no "id" property. The template goes through
                // id(), and the weight is passed on as stored.
                LinkageItem item = new LinkageItem(row.containsProperty("id") ? row.getLong("id") : 0L, row.getString("groupnum"), id(row.get("template")),
                        LinkageItem.LinkageTypeEnum.getByType(row.getString("linkagetype")), row.get("weight"), row.getString("operator"));
                if (row.containsProperty("detaildim")) {
                    for (DynamicObject d : row.getDynamicObjectCollection("detaildim")) {
                        Long dimId = id(d.get("dimension"));
                        // One scope is created per dimension on its first detail row, and later
                        // rows of that dimension add selections to it. For example, two rows for
                        // dimension 5 give one scope with two selections.
                        item.getDimMemSelectRangeMap().computeIfAbsent(dimId, k -> new DimensionVersionScope(modelId, bizModelId, k))
                                .addSelectData(new SelectedData(dimId, id(d.get("memid")), d.getInt("range")));
                    }
                }
                conf.getItemList().add(item);
            }
        }
        return conf;
    }

    /** The scopes as text, one dimension after another. */
    public static String toPlantStringDimMemScopeMap(Collection<DimensionVersionScope> scopes, ShowTypeEnum showType) {
        // Null gives "". Empty texts are dropped and the rest are joined with ";", for example
        // "A;B".
        return scopes == null ? "" : scopes.stream().map(s -> s.toPlantString(showType)).filter(s -> !s.isEmpty()).collect(Collectors.joining(";"));
    }

    /** Dimension number to id of the business model's dimensions a link row may range over. */
    public static Map<String, Long> queryLinkDetailDimensionMap(Long modelId, Long bizModelId) {
        Map<String, Long> map = new LinkedHashMap<>();
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                // putIfAbsent keeps the first field when two fields share a dimension number.
                if (dim.getDimensionBean() != null && !NOSUPPORT_LINKDIM_INDEX.contains(dim.getDimensionBean().getDimType().getDimTypeEnum())) {
                    map.putIfAbsent(dim.getDimensionBean().getNumber(), dim.getDimensionBean().getId());
                }
            }
        }
        return map;
    }

    /**
     * The business model's dimensions a link row may range over, the account dimension first (it
     * keys the dictionary of buildDynamicDictionary). A new, changeable list.
     */
    public static List<IBizModelDim> findToCheckDimList(Long modelId, Long bizModelId) {
        List<IBizModelDim> list = new ArrayList<>();
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                if (dim.getDimensionBean() != null && !NOSUPPORT_LINKDIM_INDEX.contains(dim.getDimensionBean().getDimType().getDimTypeEnum())) {
                    // The account dimension is put at index 0, so if there are several, the last
                    // one seen ends up first. The other dimensions keep the business model's
                    // order.
                    if (dim.getDimensionBean().getDimType().getDimTypeEnum() == DimTypeEnum.Account) {
                        list.add(0, dim);
                    } else {
                        list.add(dim);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Org number to the configurations that apply to it in that scenario, year, period and
     * entity dimension: the scenario and entity scopes of the mapping head, and its effective
     * periods (none: every period).
     */
    public static HashMultimap<String, Long> initAttrLinkMapping(Long modelId, Long bizModelId, Long sceneId, Long fyId, Long periodId,
            Long entityDimId, Set<String> orgNumbers, Collection<LinkageConfiguration> configs) {
        HashMultimap<String, Long> map = HashMultimap.create();
        for (LinkageConfiguration conf : configs) {
            LinkageMappingBaseInfo info = conf.getBaseInfo();
            // Because && binds tighter than ||, a configuration is skipped when the scenario does
            // not apply, or when it lists effective periods and the key does not match. The key is
            // built as fyId + "|" + periodId, so year 10 and period 3 give "10|3".
            if (!info.isApplyScene(sceneId) || !info.getEffectivePeriods().isEmpty()
                    && !EffectiveYearPeriodUtils.getEffectiveKeys(modelId, bizModelId, info.getEffectivePeriods()).contains(fyId + "|" + periodId)) {
                continue;
            }
            for (String org : orgNumbers) {
                // Each org is tested by its number. The HashMultimap keeps an id only once per
                // org.
                if (info.isApplyEntity(entityDimId, null, org)) {
                    map.put(org, info.getId());
                }
            }
        }
        return map;
    }

    /**
     * Member number of the index dimension to configuration id to the link rows ranging over that
     * member (a picked member and, by its range, the members under it); onlyTarget keeps the
     * target and weighted rows only.
     */
    public static Table<String, Long, List<LinkageItem>> buildDynamicDictionary(IBizModelDim index, Collection<LinkageConfiguration> configs, boolean onlyTarget) {
        Table<String, Long, List<LinkageItem>> table = HashBasedTable.create();
        for (LinkageConfiguration conf : configs) {
            for (LinkageItem item : conf.getItemList()) {
                // A row with no range on the index dimension never appears in the table.
                DimensionVersionScope scope = item.getDimMemSelectRangeMap().get(index.getDimensionBean().getId());
                // With onlyTarget set, only SOURCE rows are dropped.
                if (scope == null || onlyTarget && item.getLinkageType() == LinkageItem.LinkageTypeEnum.SOURCE) {
                    continue;
                }
                Set<String> numbers = new HashSet<>();
                for (SelectedData d : scope.getSelectRangeList()) {
                    // The picked member is looked up by the selected id in the member cache of the
                    // scope's model and dimension. An id not found there is ignored.
                    MemberBean picked = EpbsMemberCacheHelper.get(scope.getModelId(), scope.getDimId()).getMember(d.getId());
                    if (picked != null) {
                        numbers.add(picked.getNumber());
                        // The members that the selection's range reaches from the picked member
                        // are added to it.
                        picked.getMembers(RangeEnum.getRangeByVal(d.getScope())).forEach(m -> numbers.add(m.getNumber()));
                    }
                }
                // Only numbers for which the scope's own containsNumber check is true are kept.
                numbers.removeIf(n -> !scope.containsNumber(n));
                for (String n : numbers) {
                    // The list of each (number, configuration) cell is created on first use.
                    // Because numbers is a set, a row is added at most once per member, and
                    // several rows of one configuration on the same member collect in item order.
                    List<LinkageItem> items = table.get(n, conf.getBaseInfo().getId());
                    if (items == null) {
                        items = new ArrayList<>();
                        table.put(n, conf.getBaseInfo().getId(), items);
                    }
                    items.add(item);
                }
            }
        }
        return table;
    }

    /** True when each dimension's member (by numberOf) is within the row's range of it; a dimension the row does not range over matches all. */
    public static boolean checkIsMatch(Object ctx, LinkageItem item, List<IBizModelDim> dims, Function<IBizModelDim, String> numberOf) {
        for (IBizModelDim dim : dims) {
            DimensionVersionScope scope = item.getDimMemSelectRangeMap().get(dim.getDimensionBean().getId());
            // A row with no scope, or an empty one, on this dimension matches any member.
            if (scope == null || scope.getSelectRangeList().isEmpty()) {
                continue;
            }
            String number = numberOf.apply(dim);
            // A null member number fails whenever the row ranges over that dimension.
            if (number == null || !scope.containsNumber(number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like the catalog helper's id(), but returns a boxed Long: a DynamicObject gives its
     * "id", null or blank gives 0, and other text is parsed.
     */
    static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.valueOf(String.valueOf(v).trim());
    }

    static boolean isExcept(DynamicObject d) {
        // True when the row's "except" text equals the exception apply type.
        return ApplyTypeEnum.EXCEPTION.getType().equals(d.getString("except"));
    }
}
