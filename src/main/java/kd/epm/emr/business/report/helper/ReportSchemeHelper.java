/*
 * Handles report scheme permissions, status changes and deletion, plus button texts and a helper
 * that adds a page area. A status change runs a check pass over all chosen schemes, then a save
 * pass. Both status changes and deletes drop the scheme's cache entries afterwards. A scheme with
 * report records may neither be deleted nor moved back to plan.
 */
package kd.epm.emr.business.report.helper;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/** Report schemes a user may use. */
public class ReportSchemeHelper {
    /** The schemes of the model the user has that permission on. */
    public static QFilter getRptSchemeQFilter(Long modelId, DataPermTypeEnum permType) {
        BizTreeListPermContext ctx = new BizTreeListPermContext(modelId, "emr_reportschemecatalog", "emr_rptscheme", permType);
        // With full permission, only the model filter is returned. Otherwise the scheme ids are
        // limited to the permitted collection.
        kd.epm.epbs.business.permission.bean.PermCollectionResult perm = BizDataPermHelper.getBizIds(ctx, null);
        QFilter f = new QFilter("model", "=", modelId);
        return perm.isHasAllPerm() ? f : f.and(new QFilter("id", "in", perm.getCollection()));
    }

    /** The text of a status button. */
    public static kd.epm.epbs.common.enums.MultiLangEnumBridge getBtnName(String btnKey) {
        // A null key is matched as the empty string, so it falls to the default.
        switch (btnKey == null ? "" : btnKey) {
            case "btn_enable": return new kd.epm.epbs.common.enums.MultiLangEnumBridge("启用", "ReportSchemeHelper_0", "epm-emr-business");
            case "btn_disable": return new kd.epm.epbs.common.enums.MultiLangEnumBridge("禁用", "ReportSchemeHelper_1", "epm-emr-business");
            case "btn_close": return new kd.epm.epbs.common.enums.MultiLangEnumBridge("关闭", "ReportSchemeHelper_2", "epm-emr-business");
            case "btn_cancelclose": return new kd.epm.epbs.common.enums.MultiLangEnumBridge("取消关闭", "ReportSchemeHelper_3", "epm-emr-business");
            // Unknown keys are shown as the key itself, and a null key as the text "null" via
            // String.valueOf.
            default: return new kd.epm.epbs.common.enums.MultiLangEnumBridge(String.valueOf(btnKey));
        }
    }

    /** The status a scheme must have for the button: enable from plan, disable and close from enabled, cancel close from closed. */
    private static kd.epm.emr.common.enums.RptSchemeStatusEnum fromStatus(String btnKey) {
        switch (btnKey == null ? "" : btnKey) {
            case "btn_enable": return kd.epm.emr.common.enums.RptSchemeStatusEnum.PLAN;
            case "btn_cancelclose": return kd.epm.emr.common.enums.RptSchemeStatusEnum.CLOSE;
            // Disable, close and any unknown key all require ENABLE.
            default: return kd.epm.emr.common.enums.RptSchemeStatusEnum.ENABLE;
        }
    }

    /**
     * Moves the schemes to the status; null on success, else why not (a scheme in another status than
     * the button needs, or a scheme with reports that would go back to plan) and nothing is changed.
     */
    public static String updateStatus(java.util.Set<Long> ids, String btnKey, kd.epm.emr.common.enums.RptSchemeStatusEnum toStatus) {
        // Every chosen scheme is checked before any is changed, so one failing scheme stops the
        // whole batch and nothing is saved.
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(ReportSchemeProvider.ENTITY, "id,number,status",
                new QFilter[] {new QFilter("id", "in", ids)});
        kd.epm.emr.common.enums.RptSchemeStatusEnum from = fromStatus(btnKey);
        for (kd.bos.dataentity.entity.DynamicObject r : rows) {
            kd.epm.emr.common.enums.RptSchemeStatusEnum cur = kd.epm.emr.common.enums.RptSchemeStatusEnum.getByValue(r.getString("status"));
            // A scheme without a readable status counts as PLAN. Example: enabling a closed scheme
            // fails here, with a message giving the scheme number, the needed status text and the
            // button text.
            if ((cur == null ? kd.epm.emr.common.enums.RptSchemeStatusEnum.PLAN : cur) != from) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("编报方案“%1$s”的状态不是“%2$s”，不能%3$s。", "ReportSchemeHelper_4", "epm-emr-business",
                        r.getString("number"), from.getText(), getBtnName(btnKey).loadKDString());
            }
            // The report check applies only when moving back to PLAN.
            if (toStatus == kd.epm.emr.common.enums.RptSchemeStatusEnum.PLAN && hasReports(r.getLong("id"))) {
                return kd.bos.dataentity.resource.ResManager.loadKDString("编报方案“%s”已有报表，不能禁用。", "ReportSchemeHelper_5", "epm-emr-business",
                        r.getString("number"));
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject r : rows) {
            r.set("status", toStatus.getValue());
        }
        // All rows are saved in one call, then the cache entry of every requested id is dropped.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
        ids.forEach(kd.epm.emr.business.cache.model.ReportSchemeCacheHelper::invalidateCache);
        return null;
    }

    private static boolean hasReports(long schemeId) {
        // True when any report record refers to the scheme.
        return kd.bos.servicehelper.QueryServiceHelper.exists(ReportRecordHandler.ENTITY, new QFilter[] {new QFilter("rptscheme", "=", schemeId)});
    }

    /** Deletes the schemes of the model that are still planned and have no reports; the others are reported as errors. */
    public static kd.epm.emr.common.report.model.EMROperationResult deleteReportSchemes(long modelId, java.util.List<Long> ids) {
        kd.epm.emr.common.report.model.EMROperationResult result = new kd.epm.emr.common.report.model.EMROperationResult();
        java.util.List<Object> done = new java.util.ArrayList<>();
        // Only ids that belong to the model are read, so other ids neither fail nor succeed.
        for (kd.bos.dataentity.entity.DynamicObject r : kd.bos.servicehelper.QueryServiceHelper.query(ReportSchemeProvider.ENTITY, "id,number,status",
                new QFilter[] {new QFilter("id", "in", ids), new QFilter("model", "=", modelId)})) {
            String msg = null;
            // A null status passes as planned, and the report check then runs.
            if (r.getString("status") != null && !kd.epm.emr.common.enums.RptSchemeStatusEnum.PLAN.getValue().equals(r.getString("status"))) {
                msg = kd.bos.dataentity.resource.ResManager.loadKDString("编报方案“%s”不是计划状态，不能删除。", "ReportSchemeHelper_6", "epm-emr-business", r.getString("number"));
            } else if (hasReports(r.getLong("id"))) {
                msg = kd.bos.dataentity.resource.ResManager.loadKDString("编报方案“%s”已有报表，不能删除。", "ReportSchemeHelper_7", "epm-emr-business", r.getString("number"));
            }
            if (msg != null) {
                result.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo(r.getLong("id"), r.getString("number"), msg, "Error"));
            } else {
                // Each scheme is deleted and its cache dropped on its own, so earlier deletions
                // stay in place when a later scheme fails.
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ReportSchemeProvider.ENTITY, new QFilter[] {new QFilter("id", "=", r.getLong("id"))});
                kd.epm.emr.business.cache.model.ReportSchemeCacheHelper.invalidateCache(r.getLong("id"));
                done.add(r.getLong("id"));
                // Success messages are keyed by the id as a string.
                result.putSuccessMsgMap(r.getString("id"), r.getString("number"));
            }
        }
        result.setSuccessPkIds(done);
        // The bill count is the number of requested ids, including any outside the model.
        result.setBillCount(ids.size());
        // Overall success means no scheme produced an error.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** Puts one text field per dimension into a new area of the page. */
    public static void fillElementToArea(kd.epm.epbs.business.page.model.Page page, String sign,
                                         java.util.Collection<kd.epm.emr.business.template.model.AreaElementInfo> infos) {
        // The area is added to the page even when infos is null, in which case it is empty.
        kd.epm.epbs.business.page.model.Area area = new kd.epm.epbs.business.page.model.Area(sign);
        if (infos != null) {
            for (kd.epm.emr.business.template.model.AreaElementInfo i : infos) {
                kd.epm.epbs.business.page.model.TextEditElement e = new kd.epm.epbs.business.page.model.TextEditElement(i.getName(), i.getSign(), i.getEntity());
                e.setDbIgnore(true);
                area.addElement(e);
            }
        }
        page.addArea(area);
    }
}
