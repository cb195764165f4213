package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * What a report scheme (emr_rptscheme) decides for its reports: its record dimensions
 * (dims_entryentity: dim, fieldname; the main dimension first), the member range of each
 * dimension (dimmems_entryentity: memberdim, member, view, range) and its template groups
 * (temps_entryentiry: tempgroup).
 */
public class ReportSchemeProvider {
    public static final String ENTITY = "emr_rptscheme";

    /** The number of the scheme's main dimension (the one reports are filled per member of), or null. */
    public static String getMainDImNum(long rptSchemeId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,maindimension.number",
                new QFilter[] {new QFilter("id", "=", rptSchemeId)});
        return row == null ? null : row.getString("maindimension.number");
    }

    public static DynamicObject loadReportScheme(Long schemeId) {
        return schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, ENTITY);
    }

    public static DynamicObject loadReportScheme(long schemeId) {
        return loadReportScheme(Long.valueOf(schemeId));
    }

    /** Record dimension number -> the report record field holding its member, the main dimension first. */
    public static LinkedHashMap<String, String> getReportRecordDimMap(Long schemeId) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        DynamicObject scheme = schemeId == null || schemeId == 0L ? null : loadReportScheme(schemeId);
        if (scheme == null) {
            return map;
        }
        DynamicObject main = scheme.getDynamicObject("maindimension");
        List<DynamicObject> rows = new ArrayList<>(scheme.getDynamicObjectCollection("dims_entryentity"));
        rows.sort((a, b) -> Boolean.compare(!isMain(a, main), !isMain(b, main)));
        for (DynamicObject row : rows) {
            String dimNum = row.getString("dim.number");
            String field = row.getString("fieldname");
            map.put(dimNum, field == null || field.isEmpty() ? dimNum.toLowerCase() : field);
        }
        return map;
    }

    public static LinkedHashMap<String, String> getReportRecordDimMap(long schemeId) {
        return getReportRecordDimMap(Long.valueOf(schemeId));
    }

    private static boolean isMain(DynamicObject row, DynamicObject main) {
        return main != null && row.getString("dim.number") != null && row.getString("dim.number").equals(main.getString("number"));
    }

    /** The member range the scheme sets for one dimension (empty when none). */
    public static List<IDimensionMember> getMemberRanges(Long schemeId, String dimNum) {
        List<IDimensionMember> list = getMemberRanges(schemeId == null ? 0L : schemeId.longValue()).get(dimNum);
        return list == null ? new ArrayList<>() : list;
    }

    public static List<IDimensionMember> getMemberRanges(long schemeId, String dimNum) {
        return getMemberRanges(Long.valueOf(schemeId), dimNum);
    }

    public static Map<String, List<IDimensionMember>> getMemberRanges(Long schemeId) {
        return getMemberRanges(schemeId == null ? 0L : schemeId.longValue());
    }

    /** Dimension number -> the member range rows of the scheme. */
    public static Map<String, List<IDimensionMember>> getMemberRanges(long schemeId) {
        Map<String, List<IDimensionMember>> map = new LinkedHashMap<>();
        DynamicObject scheme = schemeId == 0L ? null : loadReportScheme(schemeId);
        if (scheme == null) {
            return map;
        }
        long modelId = scheme.getDynamicObject("model") == null ? 0L : scheme.getDynamicObject("model").getLong("id");
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimmems_entryentity")) {
            String dimNum = row.getString("memberdim.number");
            long memberId = row.getLong("member");
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNum, memberId);
            DefaultDimMember m = new DefaultDimMember(memberId, mb == null ? null : mb.getNameString(), mb == null ? null : mb.getNumber(),
                    row.getInt("range") == 0 ? RangeEnum.ONLY.getIndex() : row.getInt("range"));
            m.setViewId(row.getLong("view") == 0L ? null : row.getLong("view"));
            map.computeIfAbsent(dimNum, k -> new ArrayList<>()).add(m);
        }
        return map;
    }

    /** The member ids a scheme's range allows for a dimension (ranges expanded); null when the scheme sets no range. */
    public static Set<Long> getSchemeScopeMembers(long modelId, Long schemeId, String dimNum) {
        List<IDimensionMember> ranges = getMemberRanges(schemeId, dimNum);
        if (ranges.isEmpty()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (IDimensionMember r : ranges) {
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNum, r.getId());
            if (mb != null) {
                for (MemberBean m : mb.getMembers(RangeEnum.getRangeByVal(r.getScope()))) {
                    ids.add(m.getId());
                }
            }
        }
        return ids;
    }

    /** The range as a page dimension entry of the dimension (to filter members by). */
    public static IPageDimensionEntry toPageMemberEntries(long modelId, String dimNum, List<IDimensionMember> ranges) {
        DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
        kd.epm.epbs.common.model.bean.DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(dimNum);
        entry.setDimension(new DefaultDimension(dim == null ? null : dim.getId(), dim == null ? dimNum : dim.getNameString(), dimNum));
        entry.setMembers(new ArrayList<>(ranges));
        return entry;
    }

    /** The business domain of the scheme's templates, or 0. */
    public static Long getBizDomainId(Long schemeId) {
        DynamicObject scheme = schemeId == null ? null : QueryServiceHelper.queryOne(ENTITY, "id,businessdomain",
                new QFilter[] {new QFilter("id", "=", schemeId)});
        return scheme == null ? 0L : scheme.getLong("businessdomain");
    }

    /** The template groups the scheme holds reports of. */
    public static List<Long> getSchemeTemplateGroups(Long schemeId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject scheme = loadReportScheme(schemeId);
        if (scheme != null && scheme.containsProperty("temps_entryentiry")) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("temps_entryentiry")) {
                Object g = row.get("tempgroup");
                ids.add(g instanceof DynamicObject ? ((DynamicObject) g).getLong("id") : row.getLong("tempgroup"));
            }
        }
        return ids;
    }

    public static List<Long> getSchemeTemplateGroups(long schemeId) {
        return getSchemeTemplateGroups(Long.valueOf(schemeId));
    }

    /** The templates of the model in the given template groups. */
    public static Collection<Long> templateGroupToId(long modelId, List<Long> groupIds) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("group", "in", groupIds));
        for (DynamicObject row : QueryServiceHelper.query("emr_templateentity", "id", f.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * For each selected main-dimension member, the templates of the scheme's groups whose common page
     * members are met by the current filter (template common pages are not restricted here: every
     * template of the groups applies); only the enabled ones (status 1) when onlyEnable.
     */
    public static Map<Long, Collection<Long>> getTemplatesFilteredByCommonPage(Collection<Long> mainDimIds, Map<Long, Long> dimMemFilter,
                                                                              Long schemeId, boolean onlyEnable) {
        Map<Long, Collection<Long>> map = new LinkedHashMap<>();
        DynamicObject scheme = loadReportScheme(schemeId);
        if (scheme == null || mainDimIds == null) {
            return map;
        }
        long modelId = scheme.getDynamicObject("model").getLong("id");
        Collection<Long> templates = templateGroupToId(modelId, getSchemeTemplateGroups(schemeId));
        if (onlyEnable) {
            Set<Long> enabled = new HashSet<>();
            QFilter f = new QFilter("id", "in", templates).and(new QFilter("status", "=", "1"));
            for (DynamicObject row : QueryServiceHelper.query("emr_templateentity", "id", f.toArray())) {
                enabled.add(row.getLong("id"));
            }
            templates.retainAll(enabled);
        }
        for (Long id : mainDimIds) {
            map.put(id, new HashSet<>(templates));
        }
        return map;
    }

    /** The currency dimension of the scheme's record dimensions and its record field, or null when it has none. */
    public static Pair<String, String> getCurrencyPair(long modelId, long schemeId) {
        for (Map.Entry<String, String> e : getReportRecordDimMap(schemeId).entrySet()) {
            if (EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(e.getKey()) == DimTypeEnum.Currency) {
                return Pair.onePair(e.getKey(), e.getValue());
            }
        }
        return null;
    }
}
