/*
 * Performs batch actions on adjustment heads loaded from emr_rptadjust. dispatchOperTaskSync loops
 * over the ids, routes each head through run by action type and gathers the failure messages.
 * dispatchOperTaskUnSync wraps that same loop with a progress record, saved once before the run
 * and once after it within the same call. Status actions rewrite the head's status, delete removes
 * entries and then the head, and copies clone the head and its entries. Audit, back and delete
 * also write data-log rows; openAdjustOperLog shows the progress page with the same context fields
 * the progress record stores.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.context.RequestContext;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;
import kd.epm.emr.common.adjust.util.AdjustLogOperationUtil;

/**
 * Runs batch operations on adjustments (audit, back, delete, copy...) and keeps one progress
 * record per run (counts, status, times and the message of each failure).
 */
public class AdjustOperTaskSchedulePlan {
    public static final String HEAD_ENTITY = "emr_rptadjust";
    public static final String PROGRESS_FORM = "emr_adjustoperprogress";
    /** Marks a failure in the run's log, whose messages are joined by ";". */
    public static final String ERROR = "/**ERROR**/";
    public static final String DATA_LOG = "emr_adjustdata_log";

    /** Runs the operation as a task; its progress record tells how it went. */
    public static Long dispatchOperTaskUnSync(AdjustOperationContext ctx, AdjustOperationTypeEnum type, List<Long> ids, Map<String, Object> param) {
        // The record is saved first with STARTSTATUS and a begin time; the second save below fills
        // in counts, status, log and end time on the same object.
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(AdjustLogOperationUtil.PROGRESS_ENTITY);
        progress.set("model", ctx.getModelId());
        progress.set("bizmodel", ctx.getBizModelId());
        progress.set("scenario", ctx.getSceneId());
        progress.set("year", ctx.getFyId());
        progress.set("period", ctx.getPeriodId());
        progress.set("operationtype", Integer.toString(type.getValue()));
        progress.set("count", ids.size());
        progress.set("status", Integer.toString(AdjustOperationStatusEnum.STARTSTATUS.getStatus()));
        progress.set("begintime", new Date());
        progress.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        AdjustOperationRecordLog log = dispatchOperTaskSync(ctx, type, ids, param, null);
        // errorcount is the id count minus the successes, so ids whose head is missing count as
        // errors too: 5 ids and 3 successes give errorcount 2.
        progress.set("successcount", log.getSuccessConut());
        progress.set("errorcount", ids.size() - log.getSuccessConut());
        // Status is SUCCESSSTATUS only when no message was collected; a single failure marks the
        // whole run ERRORSTATUS.
        progress.set("status", Integer.toString((log.getErrorMsgs().isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS : AdjustOperationStatusEnum.ERRORSTATUS).getStatus()));
        // Messages are joined by ";" and each still starts with the ERROR marker, so the log holds
        // one marked segment per failure.
        progress.set("log", String.join(";", log.getErrorMsgs()));
        progress.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        return progress.getLong("id");
    }

    /** Runs the operation on each adjustment now and tells how many went through and why the others did not. */
    public static AdjustOperationRecordLog dispatchOperTaskSync(AdjustOperationContext ctx, AdjustOperationTypeEnum type, List<Long> ids, Map<String, Object> param, Object callBack) {
        AdjustOperationRecordLog log = new AdjustOperationRecordLog();
        int success = 0;
        // Each id is handled on its own; a failure on one id is logged and the loop goes on with
        // the next, with no rollback of earlier ones.
        for (Long id : ids) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(id, HEAD_ENTITY);
            // A missing head counts as a failure but has no number, so its message carries the id
            // instead.
            if (head == null) {
                log.getErrorMsgs().add(ERROR + String.format(ResManager.loadKDString("分录%s不存在。", "AdjustOperTaskSchedulePlan_1", "epm-emr-business"), id));
                continue;
            }
            // The data log is built before run because delete removes the entries it reads. It is
            // saved only when run succeeds, so refused actions leave no log rows.
            List<DynamicObject> dataLog = type == AdjustOperationTypeEnum.AUDITOPERATION || type == AdjustOperationTypeEnum.BACKOPERATION
                    || type == AdjustOperationTypeEnum.DELETEOPERATION ? dataLog(type, head) : null;
            String error = run(ctx, type, head, param);
            if (error == null) {
                success++;
                if (dataLog != null) {
                    SaveServiceHelper.save(dataLog.toArray(new DynamicObject[0]));
                }
            } else {
                // Failure messages take the form marker, head number, colon, then reason.
                log.getErrorMsgs().add(String.format("%s%s: %s", ERROR, head.getString("number"), error));
            }
        }
        log.setSuccessConut(success);
        return log;
    }

    /**
     * Returns null on success or the failure text otherwise. The status string is read once,
     * before any change, and guards the transitions below.
     */
    private static String run(AdjustOperationContext ctx, AdjustOperationTypeEnum type, DynamicObject head, Map<String, Object> param) {
        String status = head.getString("status");
        switch (type) {
            // Save sets SAVE whatever the current status is.
            case SAVEOPERATION:
                return setStatus(head, AdjustHeadStatusEnum.SAVE);
            case AUDITOPERATION:
                // Audit needs the head to be in SAVE; any other status is refused with a message
                // and nothing is saved.
                if (!AdjustHeadStatusEnum.SAVE.status().equals(status)) {
                    return ResManager.loadKDString("只有保存状态的分录可以审核。", "AdjustOperTaskSchedulePlan_2", "epm-emr-business");
                }
                return setStatus(head, AdjustHeadStatusEnum.AUDIT);
            case BACKOPERATION:
                // Back only moves AUDIT heads to BACK. Since audit only accepts SAVE, a BACK head
                // must be saved again before a new audit: SAVE, then AUDIT, then BACK, then SAVE.
                if (!AdjustHeadStatusEnum.AUDIT.status().equals(status)) {
                    return ResManager.loadKDString("只有审核状态的分录可以打回。", "AdjustOperTaskSchedulePlan_3", "epm-emr-business");
                }
                return setStatus(head, AdjustHeadStatusEnum.BACK);
            case DELETEOPERATION:
                // Delete refuses only audited heads; heads in any other status may be deleted.
                if (AdjustHeadStatusEnum.AUDIT.status().equals(status)) {
                    return ResManager.loadKDString("已审核的分录不能删除。", "AdjustOperTaskSchedulePlan_4", "epm-emr-business");
                }
                // Entries are removed before the head, found by their adjust link in the entry
                // form of the head's own model and business model.
                DeleteServiceHelper.delete(AdjustDDLServiceHelper.queryEntryFormNum(id(head.get("model")), id(head.get("bizmodel"))), new QFilter[]{new QFilter("adjust", "=", head.getPkValue())});
                DeleteServiceHelper.delete(HEAD_ENTITY, new QFilter[]{new QFilter("id", "=", head.getPkValue())});
                return null;
            case DELETELINK:
                // DELETELINK keeps this head and removes the heads whose linksource points to it.
                DeleteServiceHelper.delete(HEAD_ENTITY, new QFilter[]{new QFilter("linksource", "=", head.getPkValue())});
                return null;
            case COPYOPERATION:
            // All four copy kinds share copy, which tells them apart only by the target-org rule.
            case COPYNOCHECKOPERATION:
            case SKIPORGCOPYOPERATION:
            case SPILTORGCOPYOPERATION:
                return copy(ctx, type, head, param);
            default:
                // Any other type fails each head with the type's name and changes no data.
                return String.format(ResManager.loadKDString("不支持的操作：%s。", "AdjustOperTaskSchedulePlan_5", "epm-emr-business"), type.getName());
        }
    }

    /**
     * The data log of an operation on an adjustment (entity emr_adjustdata_log, read by the data log page): one row per
     * entry, with the business model's cube and number, the operation, the entity dimension, who and when, the adjustment and the entry's
     * members in dimension order joined by "|" (detaillog).
     */
    private static List<DynamicObject> dataLog(AdjustOperationTypeEnum type, DynamicObject head) {
        // The model and business model come from the head, not from the context, so each head logs
        // against its own model.
        Long modelId = id(head.get("model"));
        Long bizModelId = id(head.get("bizmodel"));
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        DimensionBean entityDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Entity);
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId);
        Object[] entryIds = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(entryForm, new QFilter[]{new QFilter("adjust", "=", head.getPkValue())}, null, -1).toArray();
        List<DynamicObject> rows = new ArrayList<>();
        Date now = new Date();
        // Entries are loaded by primary key using the entry form's type, taken from a newly
        // created empty object.
        for (DynamicObject entry : BusinessDataServiceHelper.load(entryIds, BusinessDataServiceHelper.newDynamicObject(entryForm).getDynamicObjectType())) {
            List<String> members = new ArrayList<>();
            // The key order of the dimension order map sets the order of member numbers in
            // detaillog.
            for (String dim : AdjustMainDimProvider.buildDimensionOrderMap(modelId, bizModelId).keySet()) {
                Object member = entry.get(AdjustDDLServiceHelper.convertFormName(dim));
                // A missing cell value or a member not found in the cache leaves an empty slot, so
                // positions stay aligned: numbers A, none and C give "A||C".
                MemberBean bean = member == null ? null : EpbsMemberCacheHelper.get(modelId, dim).getMember(id(member));
                members.add(bean == null ? "" : bean.getNumber());
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DATA_LOG);
            // model stores the business model's cube and bizmodel stores its number; both are null
            // when the business model is not in the cache.
            log.set("model", bizModel == null ? null : bizModel.getCube());
            log.set("bizmodel", bizModel == null ? null : bizModel.getNumber());
            log.set("optype", Integer.toString(type.getValue()));
            log.set("mainentitydim", entityDim == null ? null : entityDim.getNumber());
            log.set("number", head.getString("number"));
            log.set("detaillog", String.join("|", members));
            log.set("summoney", entry.get("summoney"));
            log.set("username", RequestContext.get().getUserName());
            // One timestamp, taken before the loop, is shared by all rows of this head.
            log.set("opdate", now);
            rows.add(log);
        }
        return rows;
    }

    /**
     * Turns a reference value into an id. A DynamicObject gives its primary key, null gives 0, and
     * anything else is parsed from its text, e.g. "1001" gives 1001L.
     */
    private static Long id(Object value) {
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : value == null ? 0L : Long.valueOf(value.toString());
    }

    /**
     * Saves at once and returns null, which is the success value that run expects.
     */
    private static String setStatus(DynamicObject head, AdjustHeadStatusEnum status) {
        head.set("status", status.status());
        SaveServiceHelper.save(new DynamicObject[]{head});
        return null;
    }

    /** Copies the adjustment and its entries into the context's scenario, year and period (onto the target entity when given). */
    private static String copy(AdjustOperationContext ctx, AdjustOperationTypeEnum type, DynamicObject head, Map<String, Object> param) {
        Object tarEntity = param == null ? null : param.get("tarEntity");
        // A target of "0" or 0 means none was chosen, so it is cleared to null.
        if (tarEntity != null && "0".equals(String.valueOf(tarEntity))) {
            tarEntity = null;
        }
        // Only the skip-org and split-org copies require a target; the other two keep the source
        // head's org.
        if ((type == AdjustOperationTypeEnum.SKIPORGCOPYOPERATION || type == AdjustOperationTypeEnum.SPILTORGCOPYOPERATION) && tarEntity == null) {
            return ResManager.loadKDString("请选择目标组织。", "AdjustOperTaskSchedulePlan_6", "epm-emr-business");
        }
        // The check runs only when ischeckEffectorg is Boolean TRUE, so a string "true" does not
        // turn it on. When it runs, a head with no belongsubject is refused.
        if (param != null && Boolean.TRUE.equals(param.get("ischeckEffectorg")) && head.get("belongsubject") == null) {
            return ResManager.loadKDString("分录的组织无效。", "AdjustOperTaskSchedulePlan_7", "epm-emr-business");
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(HEAD_ENTITY);
        // Every property except id is copied, so the copy does not carry the source id. The
        // property list is copied into a new list before the loop.
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : new ArrayList<>(head.getDataEntityType().getProperties())) {
            String key = p.getName();
            if (!"id".equals(key)) {
                copy.set(key, head.get(key));
            }
        }
        // The number gets "-C" appended, e.g. ADJ001 becomes ADJ001-C, and the status is TEMPSAVE
        // whatever the source status was.
        copy.set("number", head.getString("number") + "-C");
        copy.set("status", AdjustHeadStatusEnum.TEMPSAVE.status());
        // A null context field keeps the source's scenario, year or period.
        if (ctx.getSceneId() != null) {
            copy.set("scenario", ctx.getSceneId());
        }
        if (ctx.getFyId() != null) {
            copy.set("year", ctx.getFyId());
        }
        if (ctx.getPeriodId() != null) {
            copy.set("period", ctx.getPeriodId());
        }
        if (tarEntity != null) {
            copy.set("belongsubject", tarEntity);
        }
        // The head is saved before the entries are built, because each entry copy is linked to the
        // primary key read from it after this save.
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // The entry form here comes from the context's model and business model, while the source
        // entries are selected by their link to the source head.
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(ctx.getModelId(), ctx.getBizModelId());
        List<DynamicObject> entries = new ArrayList<>();
        Object[] entryIds = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(entryForm, new QFilter[]{new QFilter("adjust", "=", head.getPkValue())}, null, -1).toArray();
        for (DynamicObject entry : BusinessDataServiceHelper.load(entryIds, BusinessDataServiceHelper.newDynamicObject(entryForm).getDynamicObjectType())) {
            DynamicObject entryCopy = BusinessDataServiceHelper.newDynamicObject(entryForm);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : new ArrayList<>(entry.getDataEntityType().getProperties())) {
                if (!"id".equals(p.getName())) {
                    entryCopy.set(p.getName(), entry.get(p.getName()));
                }
            }
            // Each entry copy is relinked from the source head to the new one; all its other
            // fields keep the source entry's values.
            entryCopy.set("adjust", copy.getPkValue());
            entries.add(entryCopy);
        }
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        return null;
    }

    /** Opens the progress page of the operation's runs in the context's model and period. */
    public static void openAdjustOperLog(IFormView view, AdjustOperationTypeEnum type, AdjustOperationContext ctx, CloseCallBack callBack) {
        // The custom params match the fields stored on the progress record: model, business model,
        // scenario, year, period and operation type as text.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PROGRESS_FORM);
        // The page opens modal, and callBack is attached to its closing.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", ctx.getModelId());
        param.setCustomParam("bizmodel", ctx.getBizModelId());
        param.setCustomParam("scenario", ctx.getSceneId());
        param.setCustomParam("year", ctx.getFyId());
        param.setCustomParam("period", ctx.getPeriodId());
        param.setCustomParam("operationtype", Integer.toString(type.getValue()));
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }
}
