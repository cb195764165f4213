/*
 * Bridges the mapping editor's grid and the saved mapping entity. Column keys are derived from
 * field numbers so each field's grid cells can be read back. buildRelationEntryRowList turns grid
 * entries into mapping rows and checkBeforeSave validates them. doSave or doUpdate then load or
 * create the entity, and fill rewrites every header field, field list and row before saving. The
 * model ids and field lists come from contextData, where the field lists are JSON arrays of ids.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * The mapping row editor's columns and rows. An origin field's visible column is "own_" + field
 * number, a target field's "tar_" + number; dimension fields (and F7 enums) have a hidden id column,
 * the same key + "_id". A saved mapping (emr_mapping_relation) keeps each row as the JSON of its
 * origin and target cells (mappingentry: originmappingtext, targetmappingtext).
 */
public class EmrMappingEditPluginHelper {

    public static final String ENTITY = "emr_mapping_relation";
    private static final String ORIGIN = "own_";
    private static final String TARGET = "tar_";
    private static final String ID = "_id";

    private EmrMappingEditPluginHelper() {
    }

    public static String getOriginSignByNumber(String number) {
        // Lower-cases with a fixed English locale so keys do not depend on the server locale; for
        // example, number D1 gives own_d1.
        return ORIGIN + number.toLowerCase(Locale.ENGLISH);
    }

    public static String getTargetSignByNumber(String number) {
        return TARGET + number.toLowerCase(Locale.ENGLISH);
    }

    public static String getOriginDimValueId(String number) {
        return getOriginSignByNumber(number) + ID;
    }

    /**
     * For example, number D1 gives tar_d1_id.
     */
    public static String getTargetDimValueId(String number) {
        return getTargetSignByNumber(number) + ID;
    }

    public static boolean isOrigin(String sign) {
        return sign != null && sign.startsWith(ORIGIN);
    }

    /** The field number a column key is for. */
    public static String getNumberBySign(String sign) {
        // Null, and keys without either prefix, are returned unchanged.
        if (sign == null || !(sign.startsWith(ORIGIN) || sign.startsWith(TARGET))) {
            return sign;
        }
        // Both prefixes are four characters long, so cutting ORIGIN's length also strips tar_. For
        // example, tar_d1_id gives d1, lower-cased as in the key rather than the field's own
        // number.
        String number = sign.substring(ORIGIN.length());
        return number.endsWith(ID) ? number.substring(0, number.length() - ID.length()) : number;
    }

    public static String getOriginName(String name) {
        return ResManager.loadKDString("%s(来源)", "EmrMappingEditPluginHelper_0", "epm-emr-business", name);
    }

    public static String getTargetName(String name) {
        return ResManager.loadKDString("%s(目标)", "EmrMappingEditPluginHelper_1", "epm-emr-business", name);
    }

    /** An enum field picked in an F7 (not a combo). */
    public static boolean isEunmF7ShowType(IBizModelDim field) {
        // Only fields with a valid enum id can be F7 enums; a missing cache or enum bean also
        // counts as not F7.
        if (field == null || !LongUtil.isvalidLong(field.getEnumId())) {
            return false;
        }
        EpbsEnumCache cache = EpbsEnumCacheHelper.get(field.getModeId(), field.getEnumId());
        EnumBean bean = cache == null ? null : cache.getEnum();
        return bean != null && EnumSelectTypeEnum.F7.getType().equals(bean.getSelectType());
    }

    /** The visible column keys of the fields whose cell is picked in an F7 (dimension fields and F7 enums). */
    public static String[] getNeedClickSignNumbers(BizModelBean bizModel, List<Long> fieldIds, boolean isOrigin) {
        List<String> signs = new ArrayList<>();
        for (Long fieldId : fieldIds) {
            IBizModelDim field = bizModel.getBizModelDim(fieldId);
            // Dimension fields always qualify, and other fields only when their enum is shown as
            // F7. Ids not found in the business model are skipped.
            if (field != null && (LongUtil.isvalidLong(field.getDimensionId()) || isEunmF7ShowType(field))) {
                signs.add(isOrigin ? getOriginSignByNumber(field.getNumber()) : getTargetSignByNumber(field.getNumber()));
            }
        }
        return signs.toArray(new String[0]);
    }

    /** The grid rows as mapping rows. */
    public static List<EmrMappingRelationEntryRowVo> buildRelationEntryRowList(long modelId, long bizModelId, DynamicObjectCollection entries,
                                                                               List<Long> originFieldIds, List<Long> targetFieldIds) {
        // Each grid entry gives one row whose origin and target cells follow the order of the
        // given field ids.
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        List<EmrMappingRelationEntryRowVo> rows = new ArrayList<>();
        for (DynamicObject entry : entries) {
            rows.add(new EmrMappingRelationEntryRowVo(cells(modelId, bizModel, entry, originFieldIds, true),
                    cells(modelId, bizModel, entry, targetFieldIds, false)));
        }
        return rows;
    }

    private static List<EmrMappingRelationEntryVo> cells(long modelId, BizModelBean bizModel, DynamicObject entry, List<Long> fieldIds, boolean isOrigin) {
        List<EmrMappingRelationEntryVo> cells = new ArrayList<>();
        for (Long fieldId : fieldIds) {
            // A null business model or an unknown field id leaves that field out, so a row can
            // have fewer cells than there are ids.
            IBizModelDim field = bizModel == null ? null : bizModel.getBizModelDim(fieldId);
            if (field == null) {
                continue;
            }
            String number = field.getNumber();
            Object shown = entry.get(isOrigin ? getOriginSignByNumber(number) : getTargetSignByNumber(number));
            // The hidden _id column holds the picked member or enum id; the visible column holds
            // only its display text.
            Object id = entry.get(isOrigin ? getOriginDimValueId(number) : getTargetDimValueId(number));
            if (LongUtil.isvalidLong(field.getDimensionId())) {
                // The member number is re-read from the cache by id, so a member that can no
                // longer be found gives a cell with its id but a null number.
                Long memberId = LongUtil.toLong(id);
                MemberBean member = EpbsMemberCacheHelper.get(modelId, field.getDimensionId()).getMember(memberId);
                cells.add(new EmrMappingRelationEntryVo(fieldId, number, memberId, member == null ? null : member.getNumber(), null));
            } else if (isEunmF7ShowType(field)) {
                // F7 enums store the hidden id as the value, not the shown text.
                cells.add(new EmrMappingRelationEntryVo(fieldId, number, null, null, id));
            } else {
                // Plain fields keep whatever the visible column holds, which may be null.
                cells.add(new EmrMappingRelationEntryVo(fieldId, number, null, null, shown));
            }
        }
        return cells;
    }

    /**
     * Null counts as empty, as does anything whose text is blank after trimming.
     */
    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    /** Why the mapping cannot be saved (no number or name, a row with no origin, two rows with the same origin); null when it can. */
    public static String checkBeforeSave(Map<String, Object> contextData, DynamicObjectCollection entries) {
        if (isEmpty(contextData.get("number"))) {
            return ResManager.loadKDString("请填写编码。", "EmrMappingEditPluginHelper_2", "epm-emr-business");
        }
        if (isEmpty(String.valueOf(contextData.get("name") == null ? "" : contextData.get("name")))) {
            return ResManager.loadKDString("请填写名称。", "EmrMappingEditPluginHelper_3", "epm-emr-business");
        }
        // Both field lists are read from contextData as JSON arrays of ids; a missing key gives an
        // empty list.
        List<Long> originIds = ids(contextData, "origin_dimfield");
        if (originIds.isEmpty() || ids(contextData, "target_dimfield").isEmpty()) {
            return ResManager.loadKDString("请选择来源和目标维度/字段。", "EmrMappingEditPluginHelper_4", "epm-emr-business");
        }
        // Only origin cells are built, with an empty target id list, because the checks below look
        // only at origins.
        List<EmrMappingRelationEntryRowVo> rows = buildRelationEntryRowList(LongUtil.toLong(contextData.get("model")),
                LongUtil.toLong(contextData.get("bizmodel")), entries, originIds, new ArrayList<>());
        Map<String, Integer> seen = new HashMap<>();
        // Rows are checked in grid order and the first failure ends the check, so only one message
        // is returned.
        for (int i = 0; i < rows.size(); i++) {
            boolean empty = true;
            for (EmrMappingRelationEntryVo cell : rows.get(i).getOriginEntryVoList()) {
                // A row passes only if at least one origin cell has a member number or a non-blank
                // value. A row whose origin fields are all missing from the business model has no
                // cells and is reported as empty.
                empty = empty && isEmpty(cell.getMemberOrValue());
            }
            if (empty) {
                return ResManager.loadKDString("第%s行来源维度/字段不能全为空。", "EmrMappingEditPluginHelper_5", "epm-emr-business", i + 1);
            }
            // putIfAbsent keeps the first index for a key, so the message names the earlier row.
            // For example, indexes 2 and 6 sharing origins are reported as row 7 repeating row 3.
            Integer first = seen.putIfAbsent(rows.get(i).originUniqueKey(), i);
            if (first != null) {
                return ResManager.loadKDString("第%1$s行与第%2$s行来源维度/字段重复。", "EmrMappingEditPluginHelper_6", "epm-emr-business", i + 1, first + 1);
            }
        }
        return null;
    }

    /** Saves a new mapping with the grid's rows; its id. */
    public static Long doSave(DynamicObjectCollection entries, Map<String, Object> contextData) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // New mappings start enabled; fill sets everything else and saves.
        mapping.set("status", StatusEnum.ENABLE.getCode());
        fill(mapping, entries, contextData);
        // The id is read after fill has passed the object to save.
        return mapping.getLong("id");
    }

    /** Rewrites a saved mapping with the grid's rows. */
    public static void doUpdate(Long mappingId, DynamicObjectCollection entries, Map<String, Object> contextData) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingId, ENTITY);
        // When no saved mapping has the id, one is created under that same id and enabled, so the
        // update acts as an insert.
        if (mapping == null) {
            mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            mapping.set("id", mappingId);
            mapping.set("status", StatusEnum.ENABLE.getCode());
        }
        // An existing mapping keeps its status; only the fields that fill sets change.
        fill(mapping, entries, contextData);
    }

    private static void fill(DynamicObject mapping, DynamicObjectCollection entries, Map<String, Object> contextData) {
        long modelId = LongUtil.toLong(contextData.get("model"));
        long bizModelId = LongUtil.toLong(contextData.get("bizmodel"));
        List<Long> originIds = ids(contextData, "origin_dimfield");
        List<Long> targetIds = ids(contextData, "target_dimfield");
        mapping.set("number", contextData.get("number"));
        mapping.set("name", contextData.get("name"));
        mapping.set("model", modelId);
        mapping.set("bizmodel", bizModelId);
        // Both field lists are cleared and rebuilt, so the saved order is the order in
        // contextData.
        setFields(mapping.getDynamicObjectCollection("origindimfield"), originIds);
        setFields(mapping.getDynamicObjectCollection("targetdimfield"), targetIds);
        DynamicObjectCollection rows = mapping.getDynamicObjectCollection("mappingentry");
        // Old rows are dropped first, so the saved rows are exactly the grid's rows, with no merge
        // by key.
        rows.clear();
        for (EmrMappingRelationEntryRowVo row : buildRelationEntryRowList(modelId, bizModelId, entries, originIds, targetIds)) {
            DynamicObject entry = rows.addNew();
            // Each side is stored as a JSON array of cells, which the export task parses back into
            // rows.
            entry.set("originmappingtext", JSONUtils.toString(row.getOriginEntryVoList()));
            entry.set("targetmappingtext", JSONUtils.toString(row.getTargetEntryVoList()));
        }
        // One save writes the header, the field lists and the rows together.
        SaveServiceHelper.save(new DynamicObject[]{mapping});
    }

    private static void setFields(DynamicObjectCollection fields, List<Long> ids) {
        fields.clear();
        for (Long id : ids) {
            DynamicObject field = fields.addNew();
            // The base data property and its _id key are both set to the same id.
            field.set("fbasedataid", id);
            field.set("fbasedataid_id", id);
        }
    }

    private static List<Long> ids(Map<String, Object> contextData, String key) {
        Object text = contextData.get(key);
        // The value is read through its String form, so any object whose text is a JSON array
        // works; an absent key gives an empty, mutable list.
        List<Long> ids = text == null ? null : JSONUtils.parseArray(String.valueOf(text), Long.class);
        return ids == null ? new ArrayList<>() : ids;
    }
}
