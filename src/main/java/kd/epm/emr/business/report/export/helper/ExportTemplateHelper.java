/*
 * Keeps the report templates chosen on the batch export page, and the page-dimension members set
 * for them, in the form's page cache as two serialized strings under separate keys. Templates
 * arrive from saved export parameters or from the modal template list, and every change rewrites
 * the cache and rebuilds the entry rows through cacheTemplates. The page members are stored apart
 * from the templates and are put onto the first template each time the list is read. They are set
 * by the member setting page's callback and dropped when a watched field is emptied. Readers must
 * use getExportTemplateList to see that merge.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The templates chosen on the batch export page (kept in its page cache) and the page members set for them. */
public class ExportTemplateHelper {
    /**
     * Cache key of the serialized template list; when absent, no template is chosen.
     */
    public static final String TEMPLATES_KEY = "exportTemplateList";
    /**
     * Cache key of the serialized page member list; when absent, no members are set. It is kept
     * apart from the template list so that clearing members never touches the chosen templates.
     */
    public static final String PAGE_MEMS_KEY = "exportPageDimMems";
    public static final String PAGE_MEM_FORM = "emr_exportpagememsetting";
    /**
     * One row per cached template, in list order: row i always shows list item i.
     */
    public static final String ENTRY = "schemeentryentity";

    /**
     * All state lives in the current view's page cache rather than in static fields, so each open
     * page keeps its own selection.
     */
    private static IPageCache cache(AbstractFormPlugin plugin) {
        return plugin.getView().getPageCache();
    }

    /** The chosen templates; the page members set on the member setting page (opened for the first template) are the first one's. */
    public static List<ExportTemplateVO> getExportTemplateList(AbstractFormPlugin plugin) {
        String s = cache(plugin).get(TEMPLATES_KEY);
        // A missing key yields an empty, mutable list, so callers such as selectTemplateCallBack
        // can add to it directly.
        List<ExportTemplateVO> list = s == null ? new ArrayList<>() : ObjectSerialUtil.deSerializedBytes(s);
        // Stored page members replace whatever the deserialized first template carried; if members
        // are cached while the list is empty, they are ignored here.
        if (!list.isEmpty() && cache(plugin).get(PAGE_MEMS_KEY) != null) {
            list.get(0).setPageDimensionEntries(ObjectSerialUtil.deSerializedBytes(cache(plugin).get(PAGE_MEMS_KEY)));
        }
        return list;
    }

    /** Keeps the chosen templates and shows them as the rows of the entry schemeentryentity (template, number, name). */
    private static void cacheTemplates(AbstractFormPlugin plugin, List<ExportTemplateVO> list) {
        // Copying into an ArrayList makes the stored value an ArrayList whatever list type the
        // caller passed.
        cache(plugin).put(TEMPLATES_KEY, ObjectSerialUtil.toByteSerialized(new ArrayList<>(list)));
        kd.bos.entity.datamodel.IDataModel model = plugin.getView().getModel();
        // Old rows are removed first so that dropped templates leave no stale rows; an empty list
        // stops here with an empty entry.
        model.deleteEntryData(ENTRY);
        if (list.isEmpty()) {
            return;
        }
        model.beginInit();
        // All rows are created in one batch before any value is set, between beginInit and
        // endInit.
        model.batchCreateNewEntryRow(ENTRY, list.size());
        for (int i = 0; i < list.size(); i++) {
            ExportTemplateVO t = list.get(i);
            // A template without an id leaves the field empty; otherwise the full template object
            // is loaded by id, one load per row.
            model.setValue("template", t.getTemplateId() == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(t.getTemplateId(), "emr_templateentity"), i);
            model.setValue("templatenumber", t.getNumber(), i);
            model.setValue("templatename", t.getName(), i);
        }
        model.endInit();
    }

    /** Takes the templates of the parameters as the chosen ones, and the first one's page members as the ones set. */
    public static void loadExportTemplateByParamVO(AbstractFormPlugin plugin, ReportExportParamVO vo) {
        // Null parameters act as an empty list, which clears the page members and the entry.
        List<ExportTemplateVO> list = vo == null ? new ArrayList<>() : vo.getExportTemplateList();
        // Removing first means a first template without page members leaves none from an earlier
        // load.
        cache(plugin).remove(PAGE_MEMS_KEY);
        // Only the first template's members are kept, because getExportTemplateList restores them
        // onto the first template only.
        if (!list.isEmpty() && !list.get(0).getPageDimensionEntries().isEmpty()) {
            cache(plugin).put(PAGE_MEMS_KEY, ObjectSerialUtil.toByteSerialized(new ArrayList<>(list.get(0).getPageDimensionEntries())));
        }
        cacheTemplates(plugin, list);
    }

    /** Opens the template list of the model (limited to the scheme's template groups) to choose more. */
    public static void openSelectTemplatePage(AbstractFormPlugin plugin, long modelId, Long rptSchemeId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId("emr_templateentity");
        p.setMultiSelect(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        QFilter f = new QFilter("model", "=", modelId);
        // With no scheme, or a scheme without template groups, the filter is only the model, so
        // every template of the model is listed.
        List<Long> groups = rptSchemeId == null ? new ArrayList<>() : ReportSchemeProvider.getSchemeTemplateGroups(rptSchemeId);
        if (!groups.isEmpty()) {
            f.and(new QFilter("group", "in", groups));
        }
        ListFilterParameter lf = new ListFilterParameter();
        lf.setFilter(f);
        p.setListFilterParameter(lf);
        // The selection comes back to the plugin under this action id.
        p.setCloseCallBack(new CloseCallBack(plugin, "callBack_labeladd"));
        plugin.getView().showForm(p);
    }

    /** Adds the templates picked in the list (rows, or their ids), each once. */
    public static void selectTemplateCallBack(AbstractFormPlugin plugin, long modelId, Object returnData) {
        // Any return value that is not a collection, null included, leaves the chosen list as it
        // was.
        if (!(returnData instanceof java.util.Collection)) {
            return;
        }
        List<ExportTemplateVO> list = getExportTemplateList(plugin);
        // Seeded with the ids already chosen, so both re-picks and duplicates within one return
        // are skipped; e.g. chosen [1,2] and returned [2,3,3] adds only 3, once.
        Set<Long> have = new LinkedHashSet<>();
        list.forEach(t -> have.add(t.getTemplateId()));
        for (Object r : (java.util.Collection<?>) returnData) {
            // A list row gives its primary key; any other element is taken as the id itself. The
            // value is parsed from its text, so non-numeric text throws NumberFormatException.
            long id = Long.parseLong(String.valueOf(r instanceof ListSelectedRow ? ((ListSelectedRow) r).getPrimaryKeyValue() : r));
            // Each id is queried together with the model, so an id from another model, or one not
            // found, returns null and is skipped.
            DynamicObject t = QueryServiceHelper.queryOne("emr_templateentity", "id,number,name",
                    new QFilter[] {new QFilter("id", "=", id), new QFilter("model", "=", modelId)});
            // The null check runs first, so an id that is not found is never recorded as chosen.
            if (t != null && have.add(id)) {
                ExportTemplateVO vo = new ExportTemplateVO();
                vo.setTemplateId(id);
                vo.setNumber(t.getString("number"));
                vo.setName(t.getString("name"));
                list.add(vo);
            }
        }
        // The cache and rows are rewritten even when nothing was added.
        cacheTemplates(plugin, list);
    }

    /** Opens the page member setting of the first chosen template, with the record dimensions of the scheme. */
    public static void showTemplatePageMemFrom(AbstractFormPlugin plugin, long modelId, Map<String, AreaElementInfo> infos) {
        List<ExportTemplateVO> list = getExportTemplateList(plugin);
        // Without a chosen template, a tip is shown and no page opens.
        if (list.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择报表模板。", "ExportTemplateHelper_0", "epm-emr-business"));
            return;
        }
        Set<String> dims = new LinkedHashSet<>();
        // Dimension numbers of the area elements, with duplicates collapsed; they are sent as a
        // HashSet, so their order does not carry over.
        infos.values().forEach(i -> dims.add(i.getNumber()));
        FormShowParameter p = new FormShowParameter();
        p.setFormId(PAGE_MEM_FORM);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        // Only the first template's id is passed, matching where the page members are kept.
        p.setCustomParam("param_export_template_id", list.get(0).getTemplateId());
        p.setCustomParam("param_export_dims", ObjectSerialUtil.toByteSerialized(new java.util.HashSet<>(dims)));
        if (cache(plugin).get(PAGE_MEMS_KEY) != null) {
            // The cached serialized string is passed unchanged, so the page opens with the members
            // set earlier.
            p.setCustomParam("param_export_page_dim_mems", cache(plugin).get(PAGE_MEMS_KEY));
        }
        p.setCloseCallBack(new CloseCallBack(plugin, "call_back_page_member"));
        plugin.getView().showForm(p);
    }

    /** Keeps the page members set on the member setting page. */
    public static void callBackPageMember(AbstractFormPlugin plugin, Object returnData, long modelId) {
        // Any other return value, null included, keeps the members already cached.
        if (returnData instanceof String) {
            List<IPageDimensionEntry> entries = ObjectSerialUtil.deSerializedBytes((String) returnData);
            // Re-serialized as an ArrayList so the stored value has the same form as the one
            // written by loadExportTemplateByParamVO.
            cache(plugin).put(PAGE_MEMS_KEY, ObjectSerialUtil.toByteSerialized(new ArrayList<>(entries)));
        }
    }

    /** Whether the change emptied that field. */
    public static boolean isClearChange(PropertyChangedArgs e, String key) {
        // False when the property is unknown, is another field, or the change set is empty.
        if (e.getProperty() == null || !key.equals(e.getProperty().getName()) || e.getChangeSet().length == 0) {
            return false;
        }
        // Only the first change counts; null or "" means emptied, e.g. "" gives true and "0" gives
        // false.
        Object v = e.getChangeSet()[0].getNewValue();
        return v == null || v.toString().isEmpty();
    }

    /** A field of the page was emptied: the page members set before no longer apply. */
    public static void clearSelectMemberCaches(PropertyChangedArgs e, AbstractFormPlugin plugin, String key) {
        // Only an emptying change drops the members; changing the field to another value keeps
        // them.
        if (isClearChange(e, key)) {
            cache(plugin).remove(PAGE_MEMS_KEY);
        }
    }
}
