/*
 * Creates, finds, saves and classifies report records. A record is identified by its model, scheme
 * and template plus one member per record dimension. The scheme supplies the dimension-to-field
 * map through ReportSchemeProvider.getReportRecordDimMap, which newRecord, findRecord and
 * getRecordDimMemMap all follow so that writes and lookups agree. Member ids come either from
 * ReportRecordDimMember values or from plain id maps, and members are resolved through
 * EpbsThreadCache. Saves here go through saveDynamicObject, which stamps the modifier and the
 * time.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.model.ReportRecordInfo;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.context.RequestContext;

/**
 * Report records (emr_reportentity): one per model, scheme, template and member of each record
 * dimension of the scheme (the record field of a dimension, named by the scheme, holds the member id);
 * status in reportstatus, the filled sheet in spreadjson and data.
 */
public class ReportRecordHandler {
    public static final String ENTITY = "emr_reportentity";
    /**
     * These are the default columns for queries and loads, and getReportEntityCollection appends
     * extra fields to them.
     */
    private static final String SELECT = "id,model.id,template.id,template.number,template.name,template.group,template.businessdomain.id,"
            + "rptscheme.id,rptscheme.number,rptscheme.name,reportstatus,modifier.id,modifytime,maindimmem.number,maindimmem.name";

    public static ReportStatusEnum getReportStatusEnumById(Long reportId) {
        DynamicObject row = reportId == null ? null : QueryServiceHelper.queryOne(ENTITY, "id,reportstatus", new QFilter[] {new QFilter("id", "=", reportId)});
        // A null id, a missing record or a null status all read as UNWEAVE.
        return row == null || row.getString("reportstatus") == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getEnumByStatus(row.getString("reportstatus"));
    }

    /** A new (unsaved) record of the context's model, scheme and template for the given record members, weaving. */
    public static DynamicObject createEmptyReportRecord(ReportContext ctx, Map<String, ReportRecordDimMember> members) {
        Map<String, Long> ids = new HashMap<>();
        // A null member becomes a null id, which newRecord stores as an empty field.
        members.forEach((k, v) -> ids.put(k, v == null ? null : v.getId()));
        // Without template info, the template id is 0. The record is not saved here, so the caller
        // must save it, for example through saveDynamicObject.
        return newRecord(ctx.getModelId(), ctx.getTemplateInfo() == null ? 0L : ctx.getTemplateInfo().p2, ctx.getRptSchemeId(), ids,
                ReportStatusEnum.WEAVING);
    }

    /** Creates and saves a record (unweaved, or weaving); with checkExists an existing one is kept and null returned. */
    public static DynamicObject createReportRecord(long modelId, long templateId, long schemeId, Map<String, Long> dimMems, boolean checkExists) {
        // The existence check runs before the record is built, so a duplicate leaves the database
        // unchanged.
        if (checkExists && findRecord(modelId, templateId, schemeId, dimMems, "id") != null) {
            return null;
        }
        DynamicObject record = newRecord(modelId, templateId, schemeId, dimMems, ReportStatusEnum.UNWEAVE);
        saveDynamicObject(record);
        return record;
    }

    private static DynamicObject newRecord(long modelId, Long templateId, long schemeId, Map<String, Long> dimMems, ReportStatusEnum status) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Model, template and scheme are set as loaded objects, not as ids.
        record.set("model", BusinessDataServiceHelper.loadSingle(modelId, "epbs_model"));
        record.set("template", templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, "emr_templateentity"));
        record.set("rptscheme", BusinessDataServiceHelper.loadSingle(schemeId, ReportSchemeProvider.ENTITY));
        record.set("reportstatus", status.status());
        ReportSchemeProvider.getReportRecordDimMap(schemeId).forEach((dim, field) -> {
            Long id = dimMems.get(dim);
            // Base-data fields get the member object, loaded from the dimension's member entity.
            // Other fields, or a member that comes back null, store the raw id.
            String entity = ReportRecordInfo.isBaseField(field) ? EpbsThreadCache.getMemberTreeModelByDimNum(modelId, dim) : null;
            DynamicObject member = entity == null || id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
            record.set(field, member != null ? member : id);
        });
        return record;
    }

    public static void saveDynamicObject(DynamicObject record) {
        // Stamps the current user and the current time on every save, so callers need not set
        // them.
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** Keeps the sheet of the record: the template name, the sheet json and the sheet data. */
    public static void fillBigFieldForRecord(String templateName, String json, String data, DynamicObject record) {
        // Only sets the fields; saving is left to the caller.
        record.set("name", templateName);
        record.set("spreadjson", json);
        record.set("data", data);
    }

    /** The record of the context's model, scheme and template for the given record members, or null. */
    public static DynamicObject queryReportRecord(ReportContext ctx, Map<String, ReportRecordDimMember> members, String select) {
        Map<String, Long> ids = new HashMap<>();
        members.forEach((k, v) -> ids.put(k, v == null ? null : v.getId()));
        // A null select uses the default columns.
        return findRecord(ctx.getModelId(), ctx.getTemplateInfo() == null ? 0L : ctx.getTemplateInfo().p2, ctx.getRptSchemeId(), ids,
                select == null ? SELECT : select);
    }

    private static DynamicObject findRecord(long modelId, long templateId, long schemeId, Map<String, Long> dimMems, String select) {
        // The scheme's record fields are added, one per dimension, and an absent or null member
        // matches 0. Example: dims {entity: f1, period: f2} with only entity 12 given filters f1 =
        // 12 and f2 = 0.
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("rptscheme", "=", schemeId)).and(new QFilter("template", "=", templateId));
        for (Map.Entry<String, String> e : ReportSchemeProvider.getReportRecordDimMap(schemeId).entrySet()) {
            Long id = dimMems.get(e.getKey());
            f.and(new QFilter(e.getValue(), "=", id == null ? 0L : id));
        }
        return QueryServiceHelper.queryOne(ENTITY, select, f.toArray());
    }

    /** The records of a model (of one scheme when given) for the given templates. */
    public static DynamicObjectCollection queryRptRecords(Long modelId, Long schemeId, List<Long> templateIds) {
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("template", "in", templateIds));
        // A null or 0 scheme means records of every scheme.
        if (schemeId != null && schemeId != 0L) {
            f.and(new QFilter("rptscheme", "=", schemeId));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Full objects are loaded, ordered by id, and copied into a fresh collection.
        rows.addAll(java.util.Arrays.asList(BusinessDataServiceHelper.load(ENTITY, SELECT, f.toArray(), "id")));
        return rows;
    }

    /**
     * Queries records by id with the default columns plus any extra fields not already among them.
     * Example: ["id","data"] adds only data.
     */
    public static DynamicObjectCollection getReportEntityCollection(Collection<Long> recordIds, List<String> extraFields) {
        StringBuilder sb = new StringBuilder(SELECT);
        for (String f : extraFields) {
            if (!java.util.Arrays.asList(SELECT.split(",")).contains(f)) {
                sb.append(',').append(f);
            }
        }
        return QueryServiceHelper.query(ENTITY, sb.toString(), new QFilter[] {new QFilter("id", "in", recordIds)});
    }

    /** Record dimension number -> the member id the record holds for it. */
    public static Map<String, Long> getRecordDimMemMap(DynamicObject record) {
        Map<String, Long> map = new LinkedHashMap<>();
        // Reloads the full record by its key, since a query row may lack the record-dimension
        // fields. It falls back to the given object when nothing is found.
        DynamicObject full = BusinessDataServiceHelper.loadSingle(record.getPkValue(), ENTITY);
        DynamicObject src = full == null ? record : full;
        // The record's own scheme decides which dimensions and fields are read.
        ReportSchemeProvider.getReportRecordDimMap(ReportPostmanFactory.getId(src, "rptscheme"))
                .forEach((dim, field) -> map.put(dim, ReportPostmanFactory.getId(src, field)));
        return map;
    }

    /** Record dimension number -> the member the record holds for it (members that no longer exist are left out). */
    public static Map<String, ReportRecordDimMember> collectRecordDimMemMap(DynamicObject record) {
        Map<String, ReportRecordDimMember> map = new LinkedHashMap<>();
        long modelId = ReportPostmanFactory.getId(record, "model");
        getRecordDimMemMap(record).forEach((dim, id) -> {
            // A member that is not found, or cannot be loaded as a record member, is skipped
            // rather than mapped to null.
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dim, id);
            ReportRecordDimMember m = mb == null ? null : ReportRecordDimMember.loadReportRecordDimMember(mb, modelId);
            if (m != null) {
                map.put(dim, m);
            }
        });
        return map;
    }

    /** The base member id of a (possibly shared) member. */
    public static Long shareToBaseMemId(long modelId, String dimNum, Long memberId) {
        MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNum, memberId);
        // A shared member with a reference returns that base id. Base members and unknown ids come
        // back unchanged.
        return mb != null && mb.isShare() && mb.getRefMemberId() != null ? mb.getRefMemberId() : memberId;
    }

    /**
     * Sorts records into those that may be changed, those whose template is gone (no permission on
     * the template) and those holding a member that is gone (with the dimension).
     */
    public static Tuple<List<ReportRecordInfo>, List<ReportRecordInfo>, List<Pair<ReportRecordInfo, String>>> checkPermission(List<Long> recordIds, boolean fromTemplate) {
        List<ReportRecordInfo> ok = new ArrayList<>();
        List<ReportRecordInfo> noTemp = new ArrayList<>();
        List<Pair<ReportRecordInfo, String>> noMem = new ArrayList<>();
        // Each record's display values are its template number and name, then the number of each
        // member still found, in dimension order.
        for (DynamicObject row : getReportEntityCollection(recordIds, new ArrayList<>())) {
            long id = row.getLong("id");
            List<String> values = new ArrayList<>();
            values.add(row.getString("template.number") + " " + row.getString("template.name"));
            long modelId = row.getLong("model.id");
            String missingDim = null;
            for (Map.Entry<String, Long> e : getRecordDimMemMap(row).entrySet()) {
                MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, e.getKey(), e.getValue());
                if (mb == null) {
                    // Only the last missing dimension is kept.
                    missingDim = e.getKey();
                } else {
                    values.add(mb.getNumber());
                }
            }
            ReportRecordInfo info = new ReportRecordInfo(id, values);
            // A missing template outranks a missing member, so each record lands in exactly one
            // list.
            if (row.getLong("template.id") == 0L) {
                noTemp.add(info);
            } else if (missingDim != null) {
                noMem.add(Pair.onePair(info, missingDim));
            } else {
                ok.add(info);
            }
        }
        // p1 holds the records that may be changed, p2 those with no template, and p3 those with a
        // missing member, paired with its dimension.
        Tuple<List<ReportRecordInfo>, List<ReportRecordInfo>, List<Pair<ReportRecordInfo, String>>> t = new Tuple<>();
        t.p1 = ok;
        t.p2 = noTemp;
        t.p3 = noMem;
        return t;
    }
}
