package kd.epm.emr.business.adjust.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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

    private static final Map<Long, LinkageConfiguration> CACHE = new ConcurrentHashMap<>();

    /** Forgets the cached configurations (all of them for null). */
    public static void clearLinkMappingConfigCache(Collection<Long> ids) {
        if (ids == null) {
            CACHE.clear();
        } else {
            ids.forEach(CACHE::remove);
        }
    }

    public static LinkageConfiguration queryLinkMappingConfigById(Long modelId, Long bizModelId, Long id) {
        return queryLinkMappingConfigByIds(modelId, bizModelId, new HashSet<>(Arrays.asList(id))).get(id);
    }

    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByIds(Long modelId, Long bizModelId, Set<Long> ids) {
        Map<Long, LinkageConfiguration> map = new LinkedHashMap<>();
        Set<Long> missing = new HashSet<>();
        for (Long id : ids) {
            if (CACHE.containsKey(id)) {
                map.put(id, CACHE.get(id));
            } else {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            map.putAll(queryLinkMappingConfigByQFBuilder(modelId, bizModelId, new QFBuilder("id", "in", missing)));
        }
        return map;
    }

    /** The business model's configurations that pass the filter (all of them for null). */
    public static Map<Long, LinkageConfiguration> queryLinkMappingConfigByQFBuilder(Long modelId, Long bizModelId, QFBuilder builder) {
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("bizmodel", "=", bizModelId);
        if (builder != null) {
            qf.add(Arrays.asList(builder.toArray()));
        }
        Map<Long, LinkageConfiguration> map = new LinkedHashMap<>();
        for (DynamicObject head : BusinessDataServiceHelper.load(LinkageMappingBaseInfo.ENTITY, "", qf.toArray(), "number")) {
            LinkageConfiguration conf = toConfiguration(modelId, bizModelId, head);
            CACHE.put(conf.getBaseInfo().getId(), conf);
            map.put(conf.getBaseInfo().getId(), conf);
        }
        return map;
    }

    private static LinkageConfiguration toConfiguration(Long modelId, Long bizModelId, DynamicObject head) {
        String scope = head.getString("scopedata");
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
                LinkageItem item = new LinkageItem(row.containsProperty("id") ? row.getLong("id") : 0L, row.getString("groupnum"), id(row.get("template")),
                        LinkageItem.LinkageTypeEnum.getByType(row.getString("linkagetype")), row.get("weight"), row.getString("operator"));
                if (row.containsProperty("detaildim")) {
                    for (DynamicObject d : row.getDynamicObjectCollection("detaildim")) {
                        Long dimId = id(d.get("dimension"));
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
        return scopes == null ? "" : scopes.stream().map(s -> s.toPlantString(showType)).filter(s -> !s.isEmpty()).collect(Collectors.joining(";"));
    }

    /** Dimension number to id of the business model's dimensions a link row may range over. */
    public static Map<String, Long> queryLinkDetailDimensionMap(Long modelId, Long bizModelId) {
        Map<String, Long> map = new LinkedHashMap<>();
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                if (dim.getDimensionBean() != null && !NOSUPPORT_LINKDIM_INDEX.contains(dim.getDimensionBean().getDimType().getDimTypeEnum())) {
                    map.putIfAbsent(dim.getDimensionBean().getNumber(), dim.getDimensionBean().getId());
                }
            }
        }
        return map;
    }

    static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.valueOf(String.valueOf(v).trim());
    }

    static boolean isExcept(DynamicObject d) {
        return ApplyTypeEnum.EXCEPTION.getType().equals(d.getString("except"));
    }
}
