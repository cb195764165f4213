/*
 * Drives a report export task from creation to download. publishExportTask serializes the
 * parameters into a running task row, caches the task id in the page cache and dispatches a
 * background job that receives the id as taskId. getOneFileVOList and startExportTask turn that id
 * into files of sheets, and finishTask records the counts and status. When the progress form
 * closes, exportCloseCallBack takes the returned urls, or the file rows of the cached task, and
 * passes each one to a downloader. The remaining methods list, stop, delete and expire tasks and
 * files, and pack downloads into a zip.
 */
package kd.epm.emr.business.report.export.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.ExportTaskStatusEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;

/**
 * Export tasks (emr_export_tasklist: model, type, userid, status, paramvo, exportsnapshot, exportresult,
 * completereport, successreport) and their files (emr_export_file). A task expands its parameters into
 * files (grouped by the file-group dimensions) of sheets (one per template and member combination).
 */
public class ExportTaskHelper {
    public static final String TASK_ENTITY = "emr_export_tasklist";
    public static final String FILE_ENTITY = "emr_export_file";
    /** The task that exports a task's files, and the plug-in of its notice. */
    public static final String EXPORT_TASK = "kd.epm.emr.formplugin.report.task.EmrReportExportTask";
    public static final String PROGRESS_CLICK = "kd.epm.emr.formplugin.report.task.ReportExportTaskClickPlugin";

    /**
     * Loads a localized text from this module's resources and fills args into its placeholders.
     */
    private static String msg(String text, String key, Object... args) {
        return ResManager.loadKDString(text, key, "epm-emr-business", args);
    }

    /**
     * isSelect is true on the list-selection and single-report paths in this class. It picks the
     * job name and the caption.
     */
    public static MultiLangEnumBridge getMultiLangEnumBridge(boolean isSelect) {
        return isSelect ? new MultiLangEnumBridge("导出报表", "ExportTaskHelper_0", "epm-emr-business")
                : new MultiLangEnumBridge("批量导出", "ExportTaskHelper_1", "epm-emr-business");
    }

    /**
     * Each outcome uses one resource key, ExportTaskHelper_2 for success and ExportTaskHelper_3
     * for failure. Only the fallback text depends on isSelect.
     */
    public static MultiLangEnumBridge getResultMultiLangEnumBridge(boolean isSelect, boolean success) {
        return success ? new MultiLangEnumBridge(isSelect ? "导出报表成功" : "批量导出成功", "ExportTaskHelper_2", "epm-emr-business")
                : new MultiLangEnumBridge(isSelect ? "导出报表失败" : "批量导出失败", "ExportTaskHelper_3", "epm-emr-business");
    }

    /**
     * Accepts the enum itself, its code or its name. Text is compared through String.valueOf, so
     * null becomes "null" and matches nothing. Anything unmatched falls back to REPORT.
     */
    public static ExportTypeEnum getExportTypeEnum(Object source) {
        if (source instanceof ExportTypeEnum) {
            return (ExportTypeEnum) source;
        }
        for (ExportTypeEnum e : ExportTypeEnum.values()) {
            if (e.getCode().equals(String.valueOf(source)) || e.name().equals(String.valueOf(source))) {
                return e;
            }
        }
        return ExportTypeEnum.REPORT;
    }

    /**
     * Only TEMPLATE exports get a different zip name; every other type uses the report text.
     */
    public static String getDefaultZipFileName(ExportTypeEnum type) {
        return (type == ExportTypeEnum.TEMPLATE ? msg("模板导出", "ExportTaskHelper_4") : msg("报表导出", "ExportTaskHelper_5")) + ".zip";
    }

    /** Stores a running task of the current user with its parameters; returns its id. */
    public static Long createExportTask(ReportExportParamVO vo) {
        ExportContext c = vo.getExportContext();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.set("model", c.getModelId());
        task.set("type", c.getExportTypeEnum().getCode());
        task.set("userid", RequestContext.get().getCurrUserId());
        task.set("status", ExportTaskStatusEnum.RUNNING.getCode());
        task.set("createtime", new Date());
        task.set("paramvo", ObjectSerialUtil.toByteSerialized(vo));
        task.set("exportsnapshot", msg("模型%1$s，方案%2$s，模板%3$s个，维度%4$s个。", "ExportTaskHelper_6", c.getModelId(), c.getRptSchemeId(),
                vo.getExportTemplateList().size(), vo.getPageDimensionEntries().size()));
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task.getLong("id");
    }

    public static String getTaskType(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK_ENTITY, "id,type", new QFilter[] {new QFilter("id", "=", taskId)});
        // Unknown task ids read as the REPORT code.
        return task == null ? ExportTypeEnum.REPORT.getCode() : task.getString("type");
    }

    /** The files of a task: one per combination of the file-group dimensions' members, its sheets one per template and remaining combination. */
    public static List<OneFileVO> startExportTask(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        if (task == null) {
            return new ArrayList<>();
        }
        ReportExportParamVO vo = ObjectSerialUtil.deSerializedBytes(task.getString("paramvo"));
        ExportContext c = vo.getExportContext();
        // A null model id becomes 0, and templates are then filtered by model 0.
        long modelId = c.getModelId() == null ? 0L : c.getModelId();
        // Without saved file settings, the model's defaults are built from the model id and two
        // empty lists.
        ExportFileSettingVO setting = vo.getExportFileSettingVO() == null
                ? ReportExportHelper.defaultExportFileSettingVO(modelId, new ArrayList<>(), new ArrayList<>()) : vo.getExportFileSettingVO();
        // Keyed by templateId. Entries set on a group selection (templateId null or 0) sit under
        // that key, while a template found through its group is looked up by its own id.
        Map<Long, List<IPageDimensionEntry>> pageMembers = new HashMap<>();
        vo.getExportTemplateList().forEach(t -> pageMembers.put(t.getTemplateId(), t.getPageDimensionEntries()));
        // LinkedHashMap keeps files in the order their first sheet appeared. Sheets that compute
        // the same file name are merged into one file.
        Map<String, OneFileVO> files = new LinkedHashMap<>();
        for (DynamicObject t : templates(modelId, vo.getExportTemplateList())) {
            // Shared dimensions come first, then the template's own. When both contain a
            // dimension, the later entry's member replaces the earlier one in each combination.
            List<IPageDimensionEntry> dims = new ArrayList<>(vo.getPageDimensionEntries());
            dims.addAll(pageMembers.getOrDefault(t.getLong("id"), new ArrayList<>()));
            for (Map<String, ReportRecordDimMember> combo : combinations(modelId, dims)) {
                // Combinations whose report lacks an allowed status are dropped before naming. A
                // file whose sheets would all be dropped is never created.
                if (!statusAllowed(c, t.getLong("id"), combo, vo.getReportStatusEnums())) {
                    continue;
                }
                // File names use only the groupFile dimensions, so combinations that differ
                // elsewhere become sheets of one file. For example, groupFile [Entity] with
                // {Entity:E1, Period:P1} and {Entity:E1, Period:P2}, and no rules, gives one file
                // named E1 with two sheets.
                String fileName = name(setting.getFileNameRule(), setting.getFileConnector().getConnector(), t, combo, setting.getGroupFile());
                // The context's format, or xlsx when unset. It is the same for every file of the
                // task.
                FileFormatEnum format = c.getFileFormat() == null ? FileFormatEnum.XLSX : c.getFileFormat();
                OneFileVO f = files.computeIfAbsent(fileName, k -> new OneFileVO(taskId, modelId, k, format));
                // Sheet names pass null groups, so every dimension a sheet rule refers to is used
                // and no group members are appended.
                f.getSheets().add(new OneFileVO.SheetVO(t.getLong("id"),
                        name(setting.getSheetNameRule(), setting.getSheetConnector().getConnector(), t, combo, null), combo));
            }
        }
        return new ArrayList<>(files.values());
    }

    public static List<OneFileVO> getOneFileVOList(Map<String, Object> params) {
        Object taskId = params == null ? null : params.get("taskId");
        // taskId may be any object whose toString is a decimal id, such as a Long 42 or the text
        // "42". A non-numeric value throws NumberFormatException.
        return taskId == null ? new ArrayList<>() : startExportTask(Long.valueOf(taskId.toString()));
    }

    /**
     * Non-zero template ids are collected as ids. Otherwise a non-null group id is collected as a
     * group, and an entry with neither is ignored. One query takes the model's templates whose id
     * or group matches, ordered by number, so a template chosen both ways appears once.
     */
    private static List<DynamicObject> templates(long modelId, List<ExportTemplateVO> list) {
        List<Long> ids = new ArrayList<>();
        List<Long> groups = new ArrayList<>();
        for (ExportTemplateVO t : list) {
            if (t.getTemplateId() != null && t.getTemplateId() != 0L) {
                ids.add(t.getTemplateId());
            } else if (t.getTemplateGroupId() != null) {
                groups.add(t.getTemplateGroupId());
            }
        }
        QFilter f = new QFilter("model", "=", modelId).and(new QFilter("id", "in", ids).or(new QFilter("group", "in", groups)));
        return new ArrayList<>(QueryServiceHelper.query("emr_templateentity", "id,number,name", f.toArray(), "number"));
    }

    /** Every combination of one member of each dimension (ranges expanded). */
    private static List<Map<String, ReportRecordDimMember>> combinations(long modelId, List<IPageDimensionEntry> entries) {
        List<Map<String, ReportRecordDimMember>> combos = new ArrayList<>();
        // Starts from one empty map so the cross product can grow by multiplication. With no
        // entries, the result is a single empty combination and each template still gives one
        // sheet.
        combos.add(new LinkedHashMap<>());
        for (IPageDimensionEntry e : entries) {
            String dim = e.getNumber();
            List<ReportRecordDimMember> members = new ArrayList<>();
            for (IDimensionMember m : e.getMembers()) {
                // Each chosen member is expanded through its member range item into record
                // members. Duplicates from overlapping ranges are kept.
                members.addAll(ReportExportHelper.getRecordDimMemberList(ReportExportHelper.getMemberRangeItem(modelId, dim, m)));
            }
            // A dimension whose members expand to nothing is skipped instead of emptying the
            // result. Each other dimension multiplies the count, so 2 entities by 3 periods give 6
            // maps.
            if (members.isEmpty()) {
                continue;
            }
            List<Map<String, ReportRecordDimMember>> next = new ArrayList<>();
            for (Map<String, ReportRecordDimMember> combo : combos) {
                for (ReportRecordDimMember m : members) {
                    // Copies the partial map so each branch owns its own map. put replaces any
                    // earlier member of the same dimension.
                    Map<String, ReportRecordDimMember> c = new LinkedHashMap<>(combo);
                    c.put(dim, m);
                    next.add(c);
                }
            }
            combos = next;
        }
        return combos;
    }

    /** Whether the report of the template and members has one of the statuses (all pass when none are given or there is no scheme). */
    private static boolean statusAllowed(ExportContext c, long templateId, Map<String, ReportRecordDimMember> combo, List<ReportStatusEnum> statuses) {
        if (statuses == null || statuses.isEmpty() || c.getRptSchemeId() == null || c.getRptSchemeId() == 0L) {
            return true;
        }
        // Narrows the search to one report of this model, scheme and template. Each record
        // dimension that the combination holds adds a condition on its mapped field; record
        // dimensions missing from the combination add none.
        QFilter f = new QFilter("model", "=", c.getModelId()).and(new QFilter("rptscheme", "=", c.getRptSchemeId()))
                .and(new QFilter("template", "=", templateId));
        // Maps each record dimension number to the report entity field that holds its member id.
        for (Map.Entry<String, String> e : ReportSchemeProvider.getReportRecordDimMap(c.getRptSchemeId()).entrySet()) {
            ReportRecordDimMember m = combo.get(e.getKey());
            if (m != null) {
                f.and(new QFilter(e.getValue(), "=", m.getId()));
            }
        }
        DynamicObject record = QueryServiceHelper.queryOne("emr_reportentity", "id,reportstatus", f.toArray());
        // A missing report record counts as UNWEAVE, so listing that status lets reports that
        // don't exist yet through.
        ReportStatusEnum status = record == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getEnumByStatus(record.getString("reportstatus"));
        return statuses.contains(status);
    }

    /** A file or sheet name by the rules (a file name takes only its group dimensions' members). */
    private static String name(List<EmrPropertyEntry> rules, String connector, DynamicObject template, Map<String, ReportRecordDimMember> combo,
                               List<String> groups) {
        List<String> parts = new ArrayList<>();
        // A fixed-value rule adds its refField text, or an empty part when refField is null. A
        // rule without a dimension adds the template number when its own number ends in "number",
        // otherwise the template name. A dimension rule adds the member number when its number is
        // exactly "number", otherwise the member name. It is skipped when the combination lacks
        // that dimension or, for a file name, when the dimension isn't a group.
        for (EmrPropertyEntry r : rules == null ? new ArrayList<EmrPropertyEntry>() : rules) {
            if (r.isFixValueProp()) {
                parts.add(r.getRefField() == null ? "" : r.getRefField());
            } else if (r.getRefDimNumber() == null) {
                parts.add(r.getNumber() != null && r.getNumber().endsWith("number") ? template.getString("number") : template.getString("name"));
            } else {
                ReportRecordDimMember m = combo.get(r.getRefDimNumber());
                if (m != null && (groups == null || groups.contains(r.getRefDimNumber()))) {
                    parts.add("number".equals(r.getNumber()) ? m.getNumber() : m.getName());
                }
            }
        }
        // Group dimensions that no rule names are appended by member number, so the file name
        // still changes with each group member. For example, rules [template name] with groupFile
        // [Entity] give the parts [Budget, E1] for a template named Budget and member number E1.
        if (groups != null) {
            for (String g : groups) {
                ReportRecordDimMember m = combo.get(g);
                boolean named = false;
                for (EmrPropertyEntry r : rules == null ? new ArrayList<EmrPropertyEntry>() : rules) {
                    named |= g.equals(r.getRefDimNumber());
                }
                if (m != null && !named) {
                    parts.add(m.getNumber());
                }
            }
        }
        String n = String.join(connector, parts);
        // An empty join, for example no rules and no groups, falls back to the template name.
        return n.isEmpty() ? template.getString("name") : n;
    }

    /** Records how a task ended. */
    public static void finishTask(long taskId, int total, int success, ExportTaskStatusEnum status, String detail) {
        // Does nothing for an unknown task id. total and success are stored as given in
        // completereport and successreport.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        if (task != null) {
            task.set("completereport", total);
            task.set("successreport", success);
            task.set("status", status.getCode());
            task.set("exportresult", detail);
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
    }

    /** Creates the task and dispatches the export task on it; its progress form, closing, hands back the task's result. */
    public static void publishExportTask(IFormView view, ReportExportParamVO vo, CloseCallBack callBack, boolean isSelect) {
        Long taskId = createExportTask(vo);
        JobFormInfo info = new JobFormInfo();
        info.setAppId("emr");
        info.setJobName(getMultiLangEnumBridge(isSelect).loadKDString());
        info.setCaption(getMultiLangEnumBridge(isSelect).loadKDString());
        info.setTaskClassname(EXPORT_TASK);
        info.setClickClassName(PROGRESS_CLICK);
        info.setCanBackground(true);
        Map<String, Object> params = new HashMap<>();
        // The job receives the id under taskId, the key getOneFileVOList reads.
        params.put("taskId", taskId);
        info.setParams(params);
        info.setCloseCallBack(callBack);
        // Cached before dispatch. exportCloseCallBack reads it back when the job returns no usable
        // data.
        view.getPageCache().put("exportTaskId", String.valueOf(taskId));
        JobForm.dispatch(info, view);
    }

    /** Exports the selected rows of the report list: their templates with their main members and record members. */
    public static void publishExportTaskBySelect(IFormView view, List<DynamicObject> reportList, CloseCallBack callBack) {
        // Model and scheme come from the first row only, so rows of other models or schemes are
        // exported under the first row's model and scheme. An empty list throws
        // IndexOutOfBoundsException.
        DynamicObject first = reportList.get(0);
        publishExportTask(view, toExportParam(ReportPostmanFactory.getId(first, "model"), ReportPostmanFactory.getId(first, "rptscheme"), reportList),
                callBack, true);
    }

    /** An export of the model and scheme (reports, xlsx, not packed). */
    public static ExportContext createExportContext(long modelId, Long schemeId) {
        ExportContext c = new ExportContext();
        c.setModelId(modelId);
        c.setRptSchemeId(schemeId);
        // The main dimension number is looked up only when a scheme is given. toExportParam uses
        // it to read a row's maindimmem field.
        c.setMainDim(schemeId == null ? null : ReportSchemeProvider.getMainDImNum(schemeId));
        c.setExportTypeEnum(ExportTypeEnum.REPORT);
        c.setFileFormat(FileFormatEnum.XLSX);
        return c;
    }

    /** The export of report list rows: their templates, and per record dimension the members the rows hold. */
    public static ReportExportParamVO toExportParam(long modelId, Long schemeId, List<DynamicObject> reportList) {
        ReportExportParamVO vo = new ReportExportParamVO();
        vo.setExportContext(createExportContext(modelId, schemeId));
        // Templates are deduplicated by id and kept in first-seen order.
        Map<Long, ExportTemplateVO> temps = new LinkedHashMap<>();
        Map<String, DefaultPageDimensionEntry> dims = new LinkedHashMap<>();
        // Maps dimension number to row field, taken from the scheme. Without a scheme no members
        // are collected and only templates are exported.
        Map<String, String> recordDims = schemeId == null ? new LinkedHashMap<>() : ReportSchemeProvider.getReportRecordDimMap(schemeId);
        for (DynamicObject row : reportList == null ? new ArrayList<DynamicObject>() : reportList) {
            long t = ReportPostmanFactory.getId(row, "template");
            temps.computeIfAbsent(t, k -> {
                ExportTemplateVO v = new ExportTemplateVO();
                v.setTemplateId(k);
                return v;
            });
            recordDims.forEach((dim, field) -> {
                // The scheme's main dimension is read from maindimmem instead of its mapped field.
                String f = dim.equals(vo.getExportContext().getMainDim()) ? "maindimmem" : field;
                long id = ReportPostmanFactory.getId(row, f);
                // An id of 0 means the row has no member there, and it is skipped.
                if (id != 0L) {
                    DefaultPageDimensionEntry e = dims.computeIfAbsent(dim, k -> {
                        DefaultPageDimensionEntry n = new DefaultPageDimensionEntry();
                        n.setDimension(new DefaultDimension(null, k, k));
                        return n;
                    });
                    // Members are deduplicated by id, so 5 rows of E1 add E1 once. Members are
                    // pooled per dimension, so rows (E1, P1) and (E2, P2) also yield the
                    // combinations (E1, P2) and (E2, P1) before the status filter.
                    if (e.getMembers().stream().noneMatch(m -> m.getId() == id)) {
                        e.addOneMember(new DefaultDimMember(id, null, null));
                    }
                }
            });
        }
        vo.setExportTemplateList(new ArrayList<>(temps.values()));
        vo.setPageDimensionEntries(new ArrayList<>(dims.values()));
        return vo;
    }

    /** Exports the report open on the page: its template with the members it shows. */
    public static void publishSingleReportExportTask(IFormView view, ReportContext ctx, Map<String, ReportRecordDimMember> members, CloseCallBack callBack) {
        ReportExportParamVO vo = new ReportExportParamVO();
        // Only model and scheme are set. Type, format and packaging keep the context defaults:
        // report, xlsx, unpacked.
        vo.getExportContext().setModelId(ctx.getModelId());
        vo.getExportContext().setRptSchemeId(ctx.getRptSchemeId());
        ExportTemplateVO t = new ExportTemplateVO();
        // The template id is p2 of getTemplateInfo. A null info leaves the id null, and
        // templates() then ignores this entry.
        t.setTemplateId(ctx.getTemplateInfo() == null ? null : ctx.getTemplateInfo().p2);
        vo.getExportTemplateList().add(t);
        // Main dimension members come first, then the given members. A key found in both takes the
        // given member.
        Map<String, ReportRecordDimMember> all = new LinkedHashMap<>(ctx.getMainDimMemMap());
        all.putAll(members);
        all.forEach((key, m) -> {
            if (m != null) {
                // Keys may carry a suffix after '|', and only the part before it is the dimension
                // number, so "A|B" becomes A.
                String dim = key.contains("|") ? key.substring(0, key.indexOf('|')) : key;
                DefaultPageDimensionEntry e = new DefaultPageDimensionEntry();
                e.setDimension(new DefaultDimension(null, dim, dim));
                e.addOneMember(new DefaultDimMember(m.getId(), m.getName(), m.getNumber()));
                vo.getPageDimensionEntries().add(e);
            }
        });
        publishExportTask(view, vo, callBack, true);
    }

    /** After the progress form closes: downloads the files of the task (or shows why it failed) and logs the outcome. */
    public static void exportCloseCallBack(ClosedCallBackEvent e, IFormView view, IPageCache pageCache, MultiLangEnumBridge successText,
                                           Consumer<String> downloader, Consumer<Boolean> logger) {
        Object data = e.getReturnData();
        // Return data may be a Map or a JSON text parsed with fastjson. Anything else counts as no
        // result.
        Map<?, ?> result = data instanceof Map ? (Map<?, ?>) data : data instanceof String ? com.alibaba.fastjson.JSON.parseObject((String) data) : null;
        // Falls back to the cached task's file rows only when the job returned neither data nor
        // message. A message alone is kept so its text can be shown.
        if ((result == null || !result.containsKey("data") && !result.containsKey("message")) && pageCache.get("exportTaskId") != null) {
            result = resultOfTask(Long.valueOf(pageCache.get("exportTaskId")));
        }
        Object urls = result == null ? null : result.get("data");
        // Success needs a non-empty url list. Each url goes to downloader, and logger receives
        // true once.
        if (urls instanceof List && !((List<?>) urls).isEmpty()) {
            for (Object url : (List<?>) urls) {
                downloader.accept(String.valueOf(url));
            }
            view.showSuccessNotification(successText.loadKDString());
            logger.accept(true);
        } else {
            // Otherwise shows the returned message, or a default localized text when there is
            // none, and logs false.
            view.showErrorNotification(result != null && result.get("message") != null ? String.valueOf(result.get("message"))
                    : msg("没有可导出的报表。", "ExportTaskHelper_7"));
            logger.accept(false);
        }
    }

    private static Map<String, Object> resultOfTask(long taskId) {
        // Builds the same shape as the job's return data. The data key is left out when the task
        // has no files, so the caller shows the default error.
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> urls = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query(FILE_ENTITY, "id,url", new QFilter[] {new QFilter("task", "=", taskId)})) {
            urls.add(f.getString("url"));
        }
        if (!urls.isEmpty()) {
            m.put("data", urls);
        }
        return m;
    }

    /** Opens the export task list of the model for that export type. */
    public static void showTaskListForm(IFormView view, long modelId, ExportTypeEnum type) {
        // Opens the generic list for the task entity in a new main tab. The model goes under model
        // and the type code under filesource as custom params.
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(TASK_ENTITY);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam("model", modelId);
        p.setCustomParam("filesource", type.getCode());
        view.showForm(p);
    }

    /** What the task was asked (its snapshot) and how it ended. */
    public static Pair<String, String> getExportTaskInfo(long taskId) {
        DynamicObject t = QueryServiceHelper.queryOne(TASK_ENTITY, "id,exportsnapshot,exportresult", new QFilter[] {new QFilter("id", "=", taskId)});
        // Unknown ids give a pair of empty strings.
        return t == null ? Pair.onePair("", "") : Pair.onePair(t.getString("exportsnapshot"), t.getString("exportresult"));
    }

    /** Deletes the tasks and their files; false when there were none. */
    public static boolean deleteExportTasks(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        // File rows are deleted first, by their task field. The result reflects only the task
        // delete count.
        DeleteServiceHelper.delete(FILE_ENTITY, new QFilter[] {new QFilter("task", "in", taskIds)});
        return DeleteServiceHelper.delete(TASK_ENTITY, new QFilter[] {new QFilter("id", "in", taskIds)}) > 0;
    }

    /** Marks running tasks as stopped (failed). */
    public static void stopExportTasks(List<Long> taskIds) {
        for (DynamicObject t : BusinessDataServiceHelper.load(TASK_ENTITY, "id,status,exportresult", new QFilter[] {new QFilter("id", "in", taskIds)})) {
            // Only RUNNING tasks change; tasks in any other status keep their status and result.
            // Each task is saved separately.
            if (ExportTaskStatusEnum.RUNNING.getCode().equals(t.getString("status"))) {
                t.set("status", ExportTaskStatusEnum.FAIL.getCode());
                t.set("exportresult", msg("任务已终止。", "ExportTaskHelper_8"));
                SaveServiceHelper.save(new DynamicObject[] {t});
            }
        }
    }

    /** Deletes the expired files the filter picks; true when any was deleted. */
    public static boolean deleteExpireTimeFile(QFilter filter) {
        List<Object> expired = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject f : QueryServiceHelper.query(FILE_ENTITY, "id,expiretime", filter == null ? null : filter.toArray())) {
            // Expired means expiretime is strictly before now. Rows with a missing or unparseable
            // time are kept.
            Date expire = toDate(f.get("expiretime"));
            if (expire != null && expire.before(now)) {
                expired.add(f.get("id"));
            }
        }
        return !expired.isEmpty() && DeleteServiceHelper.delete(FILE_ENTITY, new QFilter[] {new QFilter("id", "in", expired)}) > 0;
    }

    /**
     * Accepts a Date, epoch milliseconds, or text that starts with a yyyy-MM-dd date. That text is
     * read as midnight in the default time zone, and anything after the date is ignored. Other
     * values give null.
     */
    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            return v == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** The files to download (packed into one zip when asked). */
    public static List<ExportFileResult> getExportResults(boolean isNeedPackage, List<Long> fileIds, String zipName) {
        List<ExportFileResult> list = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // The url column is used as a local file path when packing.
        for (DynamicObject f : QueryServiceHelper.query(FILE_ENTITY, "id,url", new QFilter[] {new QFilter("id", "in", fileIds)})) {
            paths.add(f.getString("url"));
        }
        if (!isNeedPackage) {
            paths.forEach(p -> list.add(new ExportFileResult(p)));
            return list;
        }
        // Each zip gets its own random folder under the temp directory, so two exports with the
        // same zipName don't overwrite each other.
        File zip = new File(System.getProperty("java.io.tmpdir"), "emr-export" + File.separator + UUID.randomUUID() + File.separator + zipName);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String p : paths) {
                File f = new File(p);
                // Paths with no local file are skipped, so the zip can end up with no entries.
                if (!f.exists()) {
                    continue;
                }
                // Entries use only the file name. Two paths ending in the same name make
                // putNextEntry throw ZipException, which surfaces as KDBizException.
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8192-byte chunks until end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        zos.write(buf, 0, n);
                    }
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
        list.add(new ExportFileResult(zip.getAbsolutePath()));
        return list;
    }

    public static void markDownload(List<Long> fileIds) {
        // Sets downloaded on each listed file and saves the rows one at a time.
        for (DynamicObject f : BusinessDataServiceHelper.load(FILE_ENTITY, "id,downloaded", new QFilter[] {new QFilter("id", "in", fileIds)})) {
            f.set("downloaded", true);
            SaveServiceHelper.save(new DynamicObject[] {f});
        }
    }

    /** A file ready to download. */
    public static class ExportFileResult {
        /**
         * The url as read from a file row, or the absolute path of a zip built by
         * getExportResults.
         */
        private final String filePath;

        public ExportFileResult(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() { return filePath; }
    }
}
