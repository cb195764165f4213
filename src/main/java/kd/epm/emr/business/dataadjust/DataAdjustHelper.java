/*
 * Reads, keys and writes the rows of a business model's data entity and answers questions around
 * them: which fields exist, which rows repeat a unique key, which member a value names, and
 * whether a row's entity, year and period are locked. Rows travel as maps from lower case field
 * number to value plus "pkid"; queryPageData and toMap build them, operateData turns them back
 * into dynamic objects, and getDbDataKey gives the key that import and edit pages compare. Field
 * lists always come from getFields, so query columns, keys and saved properties share one naming.
 */
package kd.epm.emr.business.dataadjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.data.ModelDataHelper;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;

/**
 * The data rows of a business model for data input and adjustment. Rows live in the business model's entity (its
 * dynamic form id, else its number) with one property per field (lower case field number); "pkid" is the row id.
 * Page controls of a field are keyed "ctrl_field_" + field number.
 */
public class DataAdjustHelper {
    public static final String CTRL_PREFIX = "ctrl_field_";
    public static final String PKID = "pkid";
    /**
     * Separator placed between the unique field values of a key.
     */
    private static final String SPLIT = "|";

    private DataAdjustHelper() {
    }

    /** The member views a field may use in an F7: the field's own views, else its dimension's views in the domain. */
    public static List<Long> getDimViewIds(kd.epm.epbs.common.model.bean.BizModelBean bizModel, Long fieldId, Long dimId) {
        // Without a business model the list is empty; the domain's views for the dimension are
        // used only when the field has none of its own.
        List<Long> ids = bizModel == null ? new java.util.ArrayList<>() : bizModel.getDimViewIds(fieldId);
        if (ids.isEmpty() && bizModel != null && bizModel.getDomainBean() != null && dimId != null) {
            ids = bizModel.getDomainBean().getDimViewIds(dimId);
        }
        return ids;
    }

    public static String getCtrlFieldNumber(String fieldNumber) {
        return CTRL_PREFIX + fieldNumber;
    }

    public static String getNumberFromCrtlKey(String ctrlKey) {
        // Keys without the prefix, and null, come back unchanged; "ctrl_field_entity" gives
        // "entity".
        return ctrlKey != null && ctrlKey.startsWith(CTRL_PREFIX) ? ctrlKey.substring(CTRL_PREFIX.length()) : ctrlKey;
    }

    /** "number name", or the one that is set. */
    public static String getDisplayNameStr(String number, String name) {
        if (number == null || number.isEmpty()) {
            return name;
        }
        // ("E01", "Head office") gives "E01 Head office", (null, "x") gives "x" and ("E01", "")
        // gives "E01".
        return name == null || name.isEmpty() ? number : number + " " + name;
    }

    public static String getEntity(BizModelBean bizModel) {
        // The dynamic form id is used when set and non-empty, otherwise the business model number
        // names the entity.
        return bizModel.getDynFormId() == null || bizModel.getDynFormId().isEmpty() ? bizModel.getNumber() : bizModel.getDynFormId();
    }

    /** The enabled fields of the business model, in display order; fields of its unique check (all dimensions when it has none) are unique. */
    public static List<FieldInfo> getFields(Long modelId, Long bizModelId) {
        List<FieldInfo> fields = new ArrayList<>();
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // An unknown business model yields no fields, and callers then build no columns or keys.
        if (bizModel == null) {
            return fields;
        }
        List<String> uniques = bizModel.getUniquecheckList();
        List<IBizModelDim> dims = new ArrayList<>(bizModel.getBizModelDimCollection(true));
        // Fields sort by dseq ascending with null as 0; List.sort is stable, so equal dseq values
        // keep the collection order.
        dims.sort((a, b) -> Integer.compare(a.getDseq() == null ? 0 : a.getDseq(), b.getDseq() == null ? 0 : b.getDseq()));
        for (IBizModelDim dim : dims) {
            Long dimId = dim.getDimensionId() == null ? 0L : dim.getDimensionId();
            // With no unique check list every dimension field (non-zero dimension id) is unique,
            // otherwise only the listed numbers are, and a unique field is always required.
            // Example: an empty list with Entity (dimension 5) and Amount (dimension 0) makes
            // Entity unique and required, Amount required only when must input.
            boolean unique = uniques.isEmpty() ? dimId != 0L : uniques.contains(dim.getNumber());
            FieldInfo f = new FieldInfo(dim.getId(), dimId, dim.getNumber(), dim.getName(), dim.getDataType(),
                    Boolean.TRUE.equals(dim.getMustInput()) || unique, unique);
            f.setMetric(dim.isMetric());
            f.setDynamic(dim.isMetric());
            f.setDimType(dim.getDimType());
            f.setFromOrRoute(dim.getDimType() == DimTypeEnum.From || dim.getDimType() == DimTypeEnum.Route);
            f.setFieldLength(dim.getFieldSize());
            // Only enum fields with an enum id get items: each enum value key paired with its name
            // string, plus the enum id and show type.
            if (dim.getDataType() == BizModelErDataTypeEnum.ENUMTP && dim.getEnumId() != null && dim.getEnumId() != 0L) {
                EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, dim.getEnumId()).getEnum();
                List<Pair<String, Object>> items = new ArrayList<>();
                enumBean.getEnumValueBeanMap().forEach((k, v) -> items.add(Pair.onePair(k, v.getNameString())));
                f.setEunmItems(items);
                f.setEunmId(dim.getEnumId());
                f.setEunmShowType(enumBean.getSelectType());
            }
            fields.add(f);
        }
        return fields;
    }

    /** The "from entity" and route dimensions, which are filled from the entity and never picked. */
    public static boolean isFormEntityOrRouteDim(EmrModelCache modelCache, FieldInfo field) {
        // Plain fields, with no or zero dimension id, are never from or route.
        if (field.getDimId() == null || field.getDimId() == 0L) {
            return false;
        }
        DimensionBean dim = modelCache.getDimensionById(field.getDimId());
        // Reads the type from the model cache's dimension rather than the field's own flag; a
        // dimension missing from the cache counts as neither.
        return dim != null && (dim.getDimType().getDimTypeEnum() == DimTypeEnum.From || dim.getDimType().getDimTypeEnum() == DimTypeEnum.Route);
    }

    public static List<IListColumn> createTraceListColumn(Long modelId, Long bizModelId) {
        List<IListColumn> columns = new ArrayList<>();
        for (FieldInfo f : getFields(modelId, bizModelId)) {
            // Column keys are control keys of lower case numbers, such as "ctrl_field_amount",
            // captioned with the field name.
            columns.add(BillListUtil.createDynamicTextListColumn(getCtrlFieldNumber(f.getLowerCaseNumber()), f.getName()));
        }
        return columns;
    }

    /** A page (from 1) of the rows matching the filters (field, compare, value), with the count of all matching rows. */
    public static Pair<List<Map<String, Object>>, Integer> queryPageData(List<Tuple<String, String, Object>> filters, Long modelId,
                                                                       Long bizModelId, int page, int limit) {
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        List<FieldInfo> fields = getFields(modelId, bizModelId);
        List<QFilter> qFilters = new ArrayList<>();
        if (filters != null) {
            for (Tuple<String, String, Object> t : filters) {
                // Each tuple maps straight to QFilter(field, compare, value); null filters select
                // all rows.
                qFilters.add(new QFilter(t.p1, t.p2, t.p3));
            }
        }
        // Selects id plus every field column, ordered by id so that pages stay stable across
        // calls.
        DynamicObjectCollection rows = QueryServiceHelper.query(getEntity(bizModel), "id," + fields.stream()
                .map(FieldInfo::getLowerCaseNumber).collect(Collectors.joining(",")), qFilters.toArray(new QFilter[0]), "id");
        List<Map<String, Object>> data = new ArrayList<>();
        // All matching rows are loaded and paged in memory: page 3 with limit 20 gives rows 40 to
        // 59, and page 0 or below starts at row 0.
        int from = Math.max(0, (page - 1) * limit);
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            data.add(toMap(rows.get(i), fields));
        }
        // The count covers all matching rows, not just the page.
        return Pair.onePair(data, rows.size());
    }

    private static Map<String, Object> toMap(DynamicObject row, List<FieldInfo> fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The row id goes under "pkid" so that operateData and the unique check can tell stored
        // rows apart.
        values.put(PKID, row.getLong("id"));
        for (FieldInfo f : fields) {
            values.put(f.getLowerCaseNumber(), row.get(f.getLowerCaseNumber()));
        }
        return values;
    }

    public static DynamicObjectCollection getNullResultView(int start, int size) {
        return ModelDataHelper.getNullResultView(start, size);
    }

    /** The unique key of a page row: its unique field values joined; multi models key on every field given. */
    public static String getPluginDataKey(boolean isMultiModel, Map<String, Object> data, List<FieldInfo> uniqueFields) {
        return getDbDataKey(uniqueFields, data);
    }

    public static String getDbDataKey(List<FieldInfo> uniqueFields, Map<String, Object> data) {
        return uniqueFields.stream().map(f -> {
            Object v = data.get(f.getLowerCaseNumber());
            // Reference values count by their "number", so a referenced member and its number text
            // give the same key.
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).get("number");
            }
            // Null becomes empty text: unique fields (entity, year) with values "E1" and null give
            // "E1|".
            return v == null ? "" : v.toString();
        }).collect(Collectors.joining(SPLIT));
    }

    /** Unique keys of stored rows that the given rows would repeat, with the stored row id; a row's own stored row (its pkid) is no repeat. */
    public static Map<String, Long> getUniqueDbDataKeys(Long modelId, Long bizModelId, List<FieldInfo> uniqueFields, List<Map<String, Object>> dataList) {
        Map<String, Long> result = new HashMap<>();
        // With no unique fields or no rows nothing can repeat, and the query is skipped.
        if (uniqueFields.isEmpty() || dataList == null || dataList.isEmpty()) {
            return result;
        }
        java.util.Set<String> keys = dataList.stream().map(d -> getDbDataKey(uniqueFields, d)).collect(Collectors.toSet());
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // Reads the id and unique columns of every stored row without a filter and keeps those
        // whose key matches an incoming row; when several stored rows share a key, the last one
        // read supplies the id.
        for (DynamicObject row : QueryServiceHelper.query(getEntity(bizModel), "id," + uniqueFields.stream()
                .map(FieldInfo::getLowerCaseNumber).collect(Collectors.joining(",")), null)) {
            String key = getDbDataKey(uniqueFields, toMap(row, uniqueFields));
            if (keys.contains(key)) {
                result.put(key, row.getLong("id"));
            }
        }
        for (Map<String, Object> d : dataList) {
            Object pk = d.get(PKID);
            String key = getDbDataKey(uniqueFields, d);
            // A row being edited matches its own stored row: row pkid 7 keyed "E1|FY1" against
            // stored id 7 is no repeat, against stored id 9 it stays a repeat.
            if (pk != null && !pk.toString().isEmpty() && Objects.equals(result.get(key), toLong(pk))) {
                result.remove(key);
            }
        }
        return result;
    }

    /** The same check for the rows of a data edit page. */
    public static Map<String, Long> getUniqueDbDataKeysForPlugin(Long modelId, Long bizModelId, List<FieldInfo> uniqueFields, List<Map<String, Object>> dataList) {
        return getUniqueDbDataKeys(modelId, bizModelId, uniqueFields, dataList);
    }

    private static Long toLong(Object o) {
        // Numbers convert directly and anything else is parsed from its text, which throws
        // NumberFormatException when not numeric.
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString());
    }

    /** Inserts the added rows, updates the changed ones (by pkid) and deletes the removed ones (by pkid). */
    public static void operateData(Long modelId, Long bizModelId, List<Map<String, Object>> addList, List<Map<String, Object>> updateList,
                                   List<Map<String, Object>> deleteList, TraceInfoParam traceInfo) {
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        String entity = getEntity(bizModel);
        // Fields are looked up by lower case number, the later one winning on a clash, so typed
        // can convert each value.
        Map<String, FieldInfo> fields = getFields(modelId, bizModelId).stream()
                .collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, f -> f, (a, b) -> b));
        List<DynamicObject> save = new ArrayList<>();
        for (List<Map<String, Object>> list : java.util.Arrays.asList(addList, updateList)) {
            if (list == null) {
                continue;
            }
            for (Map<String, Object> data : list) {
                Object pk = data.get(PKID);
                // Added rows always become new objects even if they carry a pkid; update rows load
                // by pkid and fall back to a new object when there is no pkid or no stored row.
                DynamicObject row = list == updateList && pk != null ? BusinessDataServiceHelper.loadSingle(pk, entity) : null;
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject(entity);
                }
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    // "pkid" identifies the object rather than being a property, and "mark" is
                    // never saved.
                    if (!PKID.equals(e.getKey()) && !"mark".equals(e.getKey())) {
                        // Keys are lower-cased so mixed-case keys reach the right property and
                        // field type.
                        String key = e.getKey().toLowerCase(Locale.ENGLISH);
                        row.set(key, typed(fields.get(key), e.getValue()));
                    }
                }
                save.add(row);
            }
        }
        if (!save.isEmpty()) {
            // Added and updated rows are saved together in one call, and only when there is at
            // least one.
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
        if (deleteList != null && !deleteList.isEmpty()) {
            // Deletes by id among the removed rows' pkids; each removed row must carry a pkid
            // convertible to a long.
            DeleteServiceHelper.delete(entity, new QFilter("id", "in",
                    deleteList.stream().map(d -> toLong(d.get(PKID))).collect(Collectors.toList())).toArray());
        }
    }

    /** A value as the field's type keeps it: numbers of number fields as numbers. */
    private static Object typed(FieldInfo field, Object value) {
        // Null values, numbers, blank text and unknown or untyped fields pass through unchanged.
        if (field == null || field.getType() == null || value == null || value instanceof Number || value.toString().trim().isEmpty()) {
            return value;
        }
        try {
            if (field.getType().isDecimal()) {
                return new java.math.BigDecimal(value.toString().trim());
            }
            // Integer and long fields both become Long: "12 " gives 12L.
            if (field.getType() == BizModelErDataTypeEnum.INTEGER || field.getType() == BizModelErDataTypeEnum.LONG) {
                return Long.valueOf(value.toString().trim());
            }
        } catch (NumberFormatException e) {
            // Unparsable text is kept as given instead of failing the whole save call.
            return value;
        }
        return value;
    }

    /** The member of a dimension field with the value's number (the value may be "number|name" or a row). */
    public static MemberBean getMemberBean(EmrModelCache modelCache, Long bizModelId, String fieldNumber, Object value) {
        IBizModelDim field = modelCache.getBizModelById(bizModelId).getBizModelDim(fieldNumber);
        // An unknown field, a null value or a non-dimension field gives null.
        if (field == null || value == null || field.getDimensionId() == null || field.getDimensionId() == 0L) {
            return null;
        }
        // Only the text before the first "|" is the number: "E01|Head office" looks up "E01".
        String number = value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value.toString().split("\\|")[0];
        return EmrMemberCacheHelper.get(modelCache.getModelId(), field.getDimensionId()).getMember(number);
    }

    /** The (entity, year, period) members of each row, for the rows that have all three. */
    public static List<Tuple<MemberBean, MemberBean, MemberBean>> getEntityYearPeriodTupleList(Long modelId, Long domainId,
                                                                                             Collection<Map<String, Object>> dataList) {
        EmrModelCache cache = EmrModelCacheHelper.get(modelId);
        List<Tuple<MemberBean, MemberBean, MemberBean>> list = new ArrayList<>();
        for (Map<String, Object> data : dataList) {
            MemberBean[] m = new MemberBean[3];
            DimTypeEnum[] types = {DimTypeEnum.Entity, DimTypeEnum.Year, DimTypeEnum.Period};
            for (int i = 0; i < 3; i++) {
                // Every dimension of the type is tried; a later one with a value overwrites an
                // earlier match, and a value matching no member leaves null.
                for (DimensionBean dim : cache.getDimensionsByDimType(types[i])) {
                    Object v = data.get(dim.getNumber().toLowerCase(Locale.ENGLISH));
                    if (v != null) {
                        m[i] = EmrMemberCacheHelper.get(modelId, dim.getId()).getMember(v instanceof DynamicObject
                                ? ((DynamicObject) v).getString("number") : v.toString().split("\\|")[0]);
                    }
                }
            }
            // Rows lacking any one of the three are left out, so the list can be shorter than the
            // rows.
            if (m[0] != null && m[1] != null && m[2] != null) {
                Tuple<MemberBean, MemberBean, MemberBean> t = new Tuple<>();
                t.p1 = m[0];
                t.p2 = m[1];
                t.p3 = m[2];
                list.add(t);
            }
        }
        return list;
    }

    public static DataLockResult getDataLockResult(Long modelId, Long domainId, List<Tuple<MemberBean, MemberBean, MemberBean>> tuples) {
        DataLockDto dto = new DataLockDto(modelId, domainId);
        // Years, periods and entities are passed as id sets, so repeated tuples collapse.
        dto.setFyIds(tuples.stream().map(t -> t.p2.getId()).collect(Collectors.toSet()));
        dto.setPeriodIds(tuples.stream().map(t -> t.p3.getId()).collect(Collectors.toSet()));
        if (!tuples.isEmpty()) {
            // All entity ids are registered under the first tuple's entity dimension; with no
            // tuples no entity is added.
            dto.addOrgIds(tuples.get(0).p1.getDimensionId(), tuples.stream().map(t -> t.p1.getId()).collect(Collectors.toSet()));
        }
        return DataLockServiceHelper.getLockData(dto);
    }

    /** The message naming the locked entity, year and period of the rows, or null when none is locked. */
    public static String checkAdjustDataList(List<Tuple<MemberBean, MemberBean, MemberBean>> tuples, DataLockResult lockResult) {
        List<String> locked = new ArrayList<>();
        for (Tuple<MemberBean, MemberBean, MemberBean> t : tuples) {
            // check takes the year, period and entity ids in that order, unlike the tuple's
            // entity, year, period order.
            if (lockResult.check(t.p2.getId(), t.p3.getId(), t.p1.getId())) {
                String s = t.p1.getNumber() + "/" + t.p2.getNumber() + "/" + t.p3.getNumber();
                // Each locked combination appears once, in first-seen order, as
                // "entity/year/period".
                if (!locked.contains(s)) {
                    locked.add(s);
                }
            }
        }
        return locked.isEmpty() ? null : ResManager.loadKDString("组织/财年/期间 %s 的数据已锁定，不能保存。", "DataAdjustHelper_0",
                "epm-emr-business", String.join(", ", locked));
    }
}
