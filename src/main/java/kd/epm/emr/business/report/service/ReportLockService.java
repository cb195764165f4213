/*
 * Decides whether report data may be written by asking the business status service about the
 * members in play. Those members are the report's record members, plus a cell's own members when a
 * cell and sheet are given. The first locked result found is the answer. For data entry (not a
 * status change), a report that has a record must also be in a status that allows editing. When a
 * sheet manager and spread invoker are present, doLockControl turns a negative answer into locked
 * cells, and can clear their values. Without a sheet manager and invoker the service can only
 * answer queries. The setters are meant to be called before doLockControl or getLockMessage.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.bizstatus.service.BizStatusService;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.RangeModel;

/**
 * Whether a report (its record members, or one cell's members) may be written: its members must not be
 * under a data lock, and (for data entry) the report's status must allow editing. A locked report has
 * its data cells locked on the sheet.
 */
public class ReportLockService {
    private final long modelId;
    /**
     * Starts at 0 and is set later through setBizDomainId. A null passed there is stored as 0.
     */
    private long bizDomainId;
    private final long templateId;
    private long templateGroupId;
    private final long reportId;
    private final long rptSchemeId;
    private final ISheetManager sm;
    private final SpreadEasyInvoker easyInvoker;
    private final Map<String, ReportRecordDimMember> recordDimMems;
    private final ReportContext ctx;
    private boolean onlyNoPerm;
    /**
     * When set, only this range is locked (and cleared), in place of every data area of the sheet.
     */
    private RangeModel rangeModel;
    private boolean needClearVal;

    public ReportLockService(ReportContext ctx, ISheetManager sm, SpreadEasyInvoker easyInvoker) {
        // The template id is taken from the context's template info (p2). It is 0 when that info
        // or its p2 is missing.
        this(ctx.getModelId(), 0L, ctx.getTemplateInfo() == null || ctx.getTemplateInfo().p2 == null ? 0L : ctx.getTemplateInfo().p2, 0L,
                ctx.getReportId(), ctx.getRptSchemeId(), sm, easyInvoker, ctx.getMainDimMemMap(), ctx);
    }

    public ReportLockService(long modelId, long templateId, long reportId, long rptSchemeId, ISheetManager sm, SpreadEasyInvoker easyInvoker,
                             Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        this(modelId, 0L, templateId, 0L, reportId, rptSchemeId, sm, easyInvoker, reportRecordDimMemMap, null);
    }

    public ReportLockService(long modelId, long bizDomainId, long templateId, long templateGroupId, long reportId, long rptSchemeId,
                             Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        this(modelId, bizDomainId, templateId, templateGroupId, reportId, rptSchemeId, null, null, reportRecordDimMemMap, null);
    }

    private ReportLockService(long modelId, long bizDomainId, long templateId, long templateGroupId, long reportId, long rptSchemeId,
                              ISheetManager sm, SpreadEasyInvoker easyInvoker, Map<String, ReportRecordDimMember> recordDimMems, ReportContext ctx) {
        this.modelId = modelId;
        this.bizDomainId = bizDomainId;
        this.templateId = templateId;
        this.templateGroupId = templateGroupId;
        this.reportId = reportId;
        this.rptSchemeId = rptSchemeId;
        this.sm = sm;
        this.easyInvoker = easyInvoker;
        // A null map is replaced by an empty one, so the status contexts built later just carry no
        // record members.
        this.recordDimMems = recordDimMems == null ? new HashMap<>() : recordDimMems;
        this.ctx = ctx;
    }

    public void setBizDomainId(Long bizDomainId) { this.bizDomainId = bizDomainId == null ? 0L : bizDomainId; }
    public void setTemplateGroupId(Long templateGroupId) { this.templateGroupId = templateGroupId == null ? 0L : templateGroupId; }
    public void setOnlyNoPerm(boolean onlyNoPerm) { this.onlyNoPerm = onlyNoPerm; }
    public void setRangeModel(RangeModel rangeModel) { this.rangeModel = rangeModel; }
    public void setNeedClearVal(boolean needClearVal) { this.needClearVal = needClearVal; }
    /** The sheet the locks are for (the template's name); kept with the report context when there is one. */
    public void setSheetName(String sheetName) { if (ctx != null) { ctx.setSheetName(sheetName); } }
    public long getModelId() { return modelId; }
    public long getBizDomainId() { return bizDomainId; }
    public long getTemplateGroupId() { return templateGroupId; }

    /** The status codes checked for a report's area. */
    protected List<Integer> getAreaPerms() {
        List<Integer> codes = new ArrayList<>();
        codes.add(BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode());
        return codes;
    }

    protected List<Integer> getRelationPerms(String bizModelNum, List<Integer> codes) {
        return codes;
    }

    /** The status query for a cell (its members) or, with no cell, for the report's record members. */
    public EmrBizStatusContext createEmrBizStatusContext(List<Integer> lockTypes, Cell cell, boolean revertAimPeriod) {
        Map<String, String> members = new HashMap<>();
        // The status query is keyed by member number, not id. Dimensions whose record member is
        // null are left out.
        recordDimMems.forEach((k, v) -> {
            if (v != null) {
                members.put(k, v.getNumber());
            }
        });
        // The cell's members are added after the record members, so for a dimension both hold, the
        // cell's member wins. Both the sheet manager and the report context are needed; otherwise
        // only record members are queried.
        if (cell != null && sm != null && ctx != null) {
            members.putAll(new CellInfo(cell.getRow(), cell.getCol(), sm, ctx, true).getAllDimMemMap());
        }
        // A null or empty list of lock types falls back to the area codes, which here is only the
        // business-model status control code.
        return new EmrBizStatusContext(modelId, lockTypes == null || lockTypes.isEmpty() ? getAreaPerms() : lockTypes, members);
    }

    /**
     * The first reason the report may not be written, or null. A status change (isUpdateStatus) only
     * checks the data locks; writing data also needs a status that allows editing.
     */
    public StatusResult doEasyLockControl(boolean isUpdateStatus, boolean isSaveMDData) {
        StatusResult r = firstLocked(createEmrBizStatusContext(null, null, false));
        // The status check is skipped when a data lock was already found, when only a status
        // change is being made, or when there is no report record (id 0) to read a status from.
        if (r != null || isUpdateStatus || reportId == 0L) {
            return r;
        }
        ReportStatusEnum status = ReportRecordHandler.getReportStatusEnumById(reportId);
        if (!status.isAllowEditReport()) {
            return new StatusResult(StatusResult.LOCKED, ResManager.loadKDString("报表状态为“%s”，不可编辑。", "ReportLockService_0",
                    "epm-emr-business", status.text()));
        }
        return null;
    }

    /** The first reason data of these members (dimension -> member) may not be written, or null. */
    public StatusResult doEasyLockControl(Map<String, SimpleDimMember> dimMems, Long bizModelId, boolean isNoPerm) {
        Map<String, String> numbers = new HashMap<>();
        // Dimensions given with a null member are still sent, with a null number.
        dimMems.forEach((k, v) -> numbers.put(k, v == null ? null : v.getNumber()));
        EmrBizStatusContext cx = new EmrBizStatusContext(modelId, getAreaPerms(), numbers);
        // The business model id is sent with the query next to the member numbers.
        cx.put(BizStatusService.BIZ_MODEL_ID, bizModelId);
        return firstLocked(cx);
    }

    /**
     * Looks at every result of every group the status service returns. The first locked one, in
     * the order the returned maps iterate, is the answer; null means nothing is locked.
     */
    private static StatusResult firstLocked(EmrBizStatusContext cx) {
        for (Map<String, StatusResult> m : BizStatusService.queryBizStatus(cx).values()) {
            for (StatusResult r : m.values()) {
                if (r.isLocked()) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Locks the data cells of the sheet (of the range when set) when the report may not be written. */
    public void doLockControl() {
        if (sm == null || easyInvoker == null) {
            return;
        }
        // With onlyNoPerm set, no check is run here and no cells are locked by this method.
        StatusResult r = onlyNoPerm ? null : doEasyLockControl(false, true);
        if (r == null) {
            return;
        }
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // Each data area is locked over its own range unless a fixed range was set. In that
            // case the loop stops after the first pass (see the break below), so the range is
            // locked only once.
            RangeModel range = rangeModel != null ? rangeModel : new RangeModel(a.getAreaRange());
            // The arguments are start row, start column, row count and column count. Rows come
            // from the range's Y values and columns from its X values.
            easyInvoker.lockCell(range.getY_start(), range.getX_start(), range.getRowSize(), range.getColSize());
            if (needClearVal) {
                // Both end bounds are inclusive. For example, rows 2 to 4 and columns 1 to 3 clear
                // 9 cells of the sheet model.
                for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                    for (int j = range.getX_start(); j <= range.getX_end(); j++) {
                        sm.getSheet().getCell(i, j).setValue(null);
                    }
                }
            }
            if (rangeModel != null) {
                break;
            }
        }
    }

    /** Why a locked cell may not be edited (empty when nothing locks it). */
    public String getLockMessage(Cell cell, boolean isNoPerm) {
        // The cell-level check runs first, because it covers the cell's own members. Only if that
        // finds nothing does the report-level check run, which adds the report status rule.
        StatusResult r = firstLocked(createEmrBizStatusContext(null, cell, false));
        if (r == null) {
            r = doEasyLockControl(false, true);
        }
        return r == null ? "" : r.getTips();
    }
}
