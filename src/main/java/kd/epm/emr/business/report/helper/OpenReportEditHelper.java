/*
 * Opens report pages from the template and report lists. openReportByTab reads model and scheme
 * from the first selected row and builds a report postman, by template or by main member, carrying
 * the record dimensions and each row's report. It derives a page id from the postman and opens a
 * new tab only when no page has that id and the open-report lock is free, taking that lock before
 * showing the form. The other methods supply the ordering, template ids, page ids, captions and
 * cache entries that the list pages use around this.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Opening the report records of templates. */
public class OpenReportEditHelper {

    /** The order of template (or report) lists: by catalog order, then number. */
    public static String getListEntryOrderBy(boolean isTemplate) {
        // Template lists sort by their own number, report lists by their template's number.
        return isTemplate ? "number asc" : "template.number asc";
    }

    /** The templates of the selected rows (the rows are templates, or report list rows whose template is read when isReport). */
    public static List<Long> getTemplateIds(ListSelectedRowCollection rows, boolean isReport) {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow r : rows) {
            // The primary key is parsed from its text, so Long and string keys both work. A report
            // row whose record is not found adds nothing.
            long id = Long.parseLong(String.valueOf(r.getPrimaryKeyValue()));
            if (isReport) {
                DynamicObject report = QueryServiceHelper.queryOne("emr_reportlistentity", "template.id", new QFilter[] {new QFilter("id", "=", id)});
                if (report != null) {
                    ids.add(report.getLong("template.id"));
                }
            } else {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Opens the report records page of the model for those templates. */
    public static void showFormReportRecords(IFormView view, long modelId, List<Long> templateIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("emr_reportrecords");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        // Templates are passed as a Base64 string of a serialized ArrayList, which the receiving
        // page must deserialize.
        p.setCustomParam("selectedTemplates", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(new ArrayList<>(templateIds)));
        view.showForm(p);
    }

    public static final String REPORT_PROCESS_FORM = "emr_reportprocess";

    /** Remembers the focused row of the report list. */
    public static void setSelectReportList(kd.bos.form.IPageCache cache, Object focusRowPk) {
        if (focusRowPk == null) {
            cache.remove("selectReportList");
        } else {
            // The key is stored as text, and a null key removes the entry rather than storing
            // "null".
            cache.put("selectReportList", String.valueOf(focusRowPk));
        }
    }

    /** The page id prefix of report pages by main member (or by template). */
    public static String getMenuPagePrefix(boolean byMainEntity) {
        return byMainEntity ? "emr_rpt_entity" : "emr_rpt_template";
    }

    /** The page id of the report page of a postman under a parent page: a second open of the same reports finds the same page. */
    public static String genReportEditPageId(kd.epm.emr.business.report.postman.AbstractReportPostman pm, IFormView parent, boolean withOtherDims) {
        // A page sorted by template is keyed by its template, otherwise by its main member, and
        // the prefix follows the same choice. For example, main member 1001 under parent page P
        // with no other dims gives "emr_rpt_entity_1001_P_".
        Object key = pm.isSortByTemplate() ? pm.getTemplatePK(null) : pm.getMainEntityPK(null);
        return String.join("_", getMenuPagePrefix(!pm.isSortByTemplate()), String.valueOf(key), parent == null ? "" : parent.getPageId(),
                withOtherDims ? pm.getOtherDimInfo() : "");
    }

    /** "module - main member or template" as the caption of a report page. */
    public static String getCaption(String moduleName, kd.epm.emr.business.report.postman.AbstractReportPostman pm) {
        String name = null;
        // The main member's name is tried first. The template's name is used only when there is no
        // main member or it is not found.
        if (pm.getMainDimNum() != null && pm.getMainEntityPK(null) != null) {
            kd.epm.epbs.common.model.bean.MemberBean mb = kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanById(pm.getModelId(),
                    pm.getMainDimNum(), Long.valueOf(pm.getMainEntityPK(null).toString()));
            name = mb == null ? null : mb.getNameString();
        }
        if (name == null && pm.getTemplatePK(null) != null) {
            DynamicObject t = QueryServiceHelper.queryOne("emr_templateentity", "id,name", new QFilter[] {new QFilter("id", "=", pm.getTemplatePK(null))});
            name = t == null ? null : t.getString("name");
        }
        return name == null ? moduleName : moduleName + " - " + name;
    }

    /**
     * Opens the selected report list rows on the report page: on the template tab one template with
     * a tab per main member, else one main member with a tab per template. A page already open for
     * the same reports is not opened twice.
     */
    public static void openReportByTab(IFormView view, kd.bos.form.IPageCache cache, List<DynamicObject> rows, boolean isTemplate,
                                       kd.bos.form.CloseCallBack callBack) {
        // Model and scheme are read from the first row only, so all rows are taken to share them.
        // If that record is missing, nothing opens.
        DynamicObject first = QueryServiceHelper.queryOne("emr_reportlistentity", "id,model,rptscheme",
                new QFilter[] {new QFilter("id", "=", rows.get(0).getLong("id"))});
        if (first == null) {
            return;
        }
        long modelId = kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(first, "model");
        long schemeId = kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(first, "rptscheme");
        String mainDim = ReportSchemeProvider.getMainDImNum(schemeId);
        kd.epm.emr.business.report.postman.AbstractReportPostman pm;
        // On the template tab the template is fixed and the rows differ by main member. Otherwise
        // the main member is fixed and is also added as a record dimension.
        if (isTemplate) {
            pm = new kd.epm.emr.business.report.postman.ReportPostmanByTemplate(modelId,
                    kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(rows.get(0), "template"), mainDim);
        } else {
            pm = new kd.epm.emr.business.report.postman.ReportPostmanByMainEntity(modelId, mainDim,
                    kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(rows.get(0), "maindimmem"));
            pm.addSingleReportRecordDim(mainDim, kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(rows.get(0), "maindimmem"));
        }
        EmrEditReportHelper.getReportListDimInfos(cache).values().forEach(i -> {
            // Each other chosen dimension in the list's cache becomes a record dimension. The main
            // dimension is skipped because it is already set.
            if (i.getDimMember() != null && !i.getDimNum().equals(mainDim)) {
                pm.addSingleReportRecordDim(i.getDimNum(), i.getDimMember().getId());
            }
        });
        for (DynamicObject r : rows) {
            long reportId = kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(r, "report");
            // Each row pairs the key that varies (main member on the template tab, template
            // otherwise) with its report id, and the row's list id is kept as well.
            pm.addPair(isTemplate ? kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(r, "maindimmem")
                    : kd.epm.emr.business.report.postman.ReportPostmanFactory.getId(r, "template"), reportId);
            pm.addReportListId(r.getLong("id"));
        }
        // The page id includes the other dimensions, so the same reports opened with different
        // dimension choices get different pages.
        String pageId = genReportEditPageId(pm, view, true);
        IFormView open = view.getView(pageId);
        if (open != null) {
            open.activate();
            return;
        }
        // The probe runs first, so a page whose lock is still held shows a tip and returns instead
        // of letting lockOpenReport throw. The lock taken next stays held until the report page
        // releases it.
        if (!EmrDLockUtil.tryOpenReport(pageId)) {
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("前一报表操作未完成，请稍后重试。", "OpenReportEditHelper_0", "epm-emr-business"));
            return;
        }
        EmrDLockUtil.lockOpenReport(pageId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(REPORT_PROCESS_FORM);
        // The new page gets the computed id, so a later open finds it through getView.
        p.setPageId(pageId);
        p.setParentPageId(view.getPageId());
        p.setCaption(getCaption(kd.bos.dataentity.resource.ResManager.loadKDString("报表编制", "OpenReportEditHelper_1", "epm-emr-business"), pm));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam("KEY_MODEL_ID", modelId + "");
        p.setCustomParam("rptscheme", schemeId);
        // The model id is passed as text and the postman in serialized form.
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(pm));
        p.setCustomParam("listPageID", view.getPageId());
        p.setCustomParam("mutexisolation", REPORT_PROCESS_FORM);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }

    /** Opens templates as reports without records (a template query). */
    public static void openReportFromTemplateListPage(Long modelId, IFormView view, List<Long> templateIds, String caption, Object callBack) {
        // A null postman means there is nothing to open, so no page is shown.
        kd.epm.emr.business.report.postman.AbstractReportPostman pm = kd.epm.emr.business.report.postman.ReportPostmanFactory.getReportPostmanByTemplate(templateIds);
        if (pm == null) {
            return;
        }
        FormShowParameter p = new FormShowParameter();
        // Unlike openReportByTab, no page id or lock is set here, so each call opens a new tab.
        p.setFormId(REPORT_PROCESS_FORM);
        p.setCaption(caption);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(pm));
        p.setCustomParam("fromQuery", true);
        // A callback of any other type is ignored.
        if (callBack instanceof kd.bos.form.CloseCallBack) {
            p.setCloseCallBack((kd.bos.form.CloseCallBack) callBack);
        }
        view.showForm(p);
    }
}
