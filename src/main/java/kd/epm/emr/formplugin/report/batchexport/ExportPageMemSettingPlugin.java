/*
 * Lets the user pick members for each merged page dimension before a batch export and hands the
 * picks back to the parent form. initData builds one grid row per merged dimension from
 * MergePageDimManagerService. It pre-fills rows from any earlier selection passed in and caches
 * both the merged map and each row's picker result in the page cache. Clicking the member field
 * opens the member picker for the selected row, and the callback caches the returned result.
 * Confirm builds a deep copy of each chosen dimension with its picked members, returns the
 * serialized list to the parent and closes the form.
 */
package kd.epm.emr.formplugin.report.batchexport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.report.export.helper.ExportSchemeSelectionHelper;
import kd.epm.emr.business.report.export.helper.ExportTemplateHelper;
import kd.epm.emr.business.report.service.MergePageDimManagerService;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 导出页维度(报表特征维度)成员选择
 */
public class ExportPageMemSettingPlugin extends AbstractEmrBaseFormPlugin implements IReportExportConstant {

    /**
     * Page cache key for the serialized merged page dimension map; initData writes it and
     * getMergePageDimMap reads it back when the field is null.
     */
    private static final String CACHE_KEY_MERGE_PAGE_DIM_MAP = "c_k_merge_page_dim_map";


    /**
     * 合并页维度
     */
    private Map<String, IPageDimensionEntry> pageDimensionEntryMap;

    /**
     * 模型
     */
    private Long modelId;

    /**
     * 批量导出时的模板
     */
    private Long templateId;


    /**
     * 导出维度
     */
    private Set<String> reportRecordDims;



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm", "member");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the callback registered by openPageMemberF8 is handled here.
        if ("call_back_page_member".equals(actionId)) {
            memberSelectCallBack(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_confirm":
                saveData();
                break;
            case "member":
                this.openPageMemberF8();
                break;
            default:
                break;
        }
    }


    /**
     * 打开页维度成员选择框
     */
    public void openPageMemberF8() {
        // The row's mergepagekey selects the merged entry; when none matches, no picker opens. The
        // cached result for that key is passed in, or null when nothing was picked yet.
        DynamicObject dynamicObject = this.getSelectDynamicObject();
        String mergeKey = dynamicObject.getString("mergepagekey");
        IPageDimensionEntry pageDimensionEntry = this.getMergePageDimMap().get(mergeKey);
        if (pageDimensionEntry != null) {
            NewF7Utils.openF8(this.getView(), MergePageDimManagerService.getMemberF7Parameter(pageDimensionEntry, this.getModelId(), this.getMultiF7Result(mergeKey)), new CloseCallBack(this, "call_back_page_member"));
        }
    }

    /*
     * 在缓存中记录筛选结果
     */
    public void cacheMultiF7Result(String mergeKey, MultiF7Result multiF7Result) {
        // Each merge key gets its own cache slot from the service; a null result removes the slot,
        // so getMultiF7Result returns null and saveData leaves that row out.
        String memberListKey = MergePageDimManagerService.getMemberListKey(mergeKey);
        if (multiF7Result == null) {
            this.getPageCache().remove(memberListKey);
        } else {
            this.getPageCache().put(memberListKey, toByteSerialized(multiF7Result));
        }
    }

    /*
     * 获取某个合并页维度的成员筛选结果
     */
    public MultiF7Result getMultiF7Result(String mergeKey) {
        // A missing or empty cache entry yields null rather than a deserialization attempt.
        String memberListCache = this.getPageCache().get(MergePageDimManagerService.getMemberListKey(mergeKey));
        if (StringUtils.isNotEmpty(memberListCache)) {
            return (MultiF7Result) deSerializedBytes(memberListCache);
        }
        return null;
    }

    /*
     * 获取某个合并页维度的筛选后结果数据
     */
    public IPageDimensionEntry getOnePageDimensionEntry(String mergeKey) {
        // Rows with no picked members return null here, which is how saveData skips them.
        MultiF7Result multiF7Result = this.getMultiF7Result(mergeKey);
        if (multiF7Result == null) {
            return null;
        }
        IPageDimensionEntry pageDimensionEntry = this.getMergePageDimMap().get(mergeKey);
        if (pageDimensionEntry != null) {
            // The copy receives the picked members, so the cached map entry keeps its original
            // members and a second confirm starts from the same base.
            IPageDimensionEntry dimensionEntry = (IPageDimensionEntry) ObjectSerialUtil.deepCopy(pageDimensionEntry);
            dimensionEntry.setMembers(MergePageDimManagerService.getDimensionMembers(multiF7Result));
            return dimensionEntry;
        }
        return null;
    }

    /**
     * 获取当前选中行
     */
    public DynamicObject getSelectDynamicObject() {
        return ExportSchemeSelectionHelper.getSelectDynamicObject(this, "entryentity");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //清除页维度成员选择
        this.clearPageMemSelect(e);
    }


    /**
     * 清除页维度成员选择
     */
    public void clearPageMemSelect(PropertyChangedArgs e) {
        if (ExportTemplateHelper.isClearChange(e, "member")) {
            // Clearing the member text also drops the cached picker result, so the row is not
            // exported with stale members.
            String mergeKey = this.getSelectDynamicObject().getString("mergepagekey");
            //清除缓存的data
            this.cacheMultiF7Result(mergeKey, null);
        }
    }


    /**
     * 初始化entity中的数据
     */
    public void initData() {
        // The service builds the merged page dimensions from the model, the template and the
        // export dimensions.
        MergePageDimManagerService service = MergePageDimManagerService.getInstance(this.getModelId(), this.getTemplateId(), this.getReportRecordDims());
        pageDimensionEntryMap = service.getMergePageDimMap();

        getModel().setValue("reportnum", service.getNumber());
        getModel().setValue("reportname", service.getName());

        // Existing rows are deleted first, so reinitialising does not append duplicates.
        this.getModel().deleteEntryData("entryentity");
        if (MapUtils.isNotEmpty(pageDimensionEntryMap)) {
            //以前存过合并页维度数据,查询数据
            Map<String, MultiF7Result> resultMap = pageDimToMultiF7Result();

            // All rows are created before the loop, so row index i matches the i-th key of the
            // map.
            getView().getModel().batchCreateNewEntryRow("entryentity", pageDimensionEntryMap.size());

            getModel().beginInit();

            List<String> mergeKeys = new ArrayList<>(16);
            // Keys are listed in the map's iteration order and the list index is the row number;
            // for keys A then B, A fills row 0 and B row 1.
            pageDimensionEntryMap.forEach((k, v) -> mergeKeys.add(k));

            for (int i = 0; i < mergeKeys.size(); i++) {
                String mergeKey = mergeKeys.get(i);

                IPageDimensionEntry entry = pageDimensionEntryMap.get(mergeKey);
                if (entry != null) {
                    getModel().setValue("dim", MergePageDimManagerService.getDimFieldName(entry, this.getModelId()), i);
                    getModel().setValue("mergepagekey", mergeKey, i);
                }

                // A row with no earlier selection keeps an empty member field and gets no cache
                // entry.
                MultiF7Result f7Result = resultMap.get(mergeKey);
                if (f7Result != null) {
                    // The field holds only the result's text, while the cache holds the object
                    // used by the picker and by saveData.
                    getModel().setValue("member", f7Result.toString(), i);
                    //缓存，用来记录多选f7框
                    this.cacheMultiF7Result(mergeKey, f7Result);
                }
            }
            getModel().endInit();

            // Stored so later calls can rebuild the map through getMergePageDimMap when the field
            // is null.
            cacheMergePageDimMap(this.pageDimensionEntryMap);
        }
        // Refreshes the grid even when the map is empty, so the cleared rows are shown.
        getView().updateView("entryentity");
    }


    /**
     * 页维度成员选择回调
     */
    public void memberSelectCallBack(ClosedCallBackEvent e) {
        // Any other return value, including null, leaves the row and the cache unchanged.
        if (e.getReturnData() instanceof MultiF7Result) {
            DynamicObject dynamicObject = getSelectDynamicObject();
            // The row index and the row object both come from the current selection of
            // entryentity, so they refer to the same row.
            int selectRow = ExportSchemeSelectionHelper.getSelectRow(this, "entryentity");
            String mergeKey = dynamicObject.getString("mergepagekey");
            MultiF7Result multiF7Result = (MultiF7Result) e.getReturnData();
            // 在缓存中记录筛选结果
            this.cacheMultiF7Result(mergeKey, multiF7Result);

            getModel().beginInit();
            // Writing the member text inside beginInit and endInit matches how initData writes
            // rows.
            getModel().setValue("member", multiF7Result.toString(), selectRow);
            getModel().endInit();
            getView().updateView("member", selectRow);
        }
    }

    /**
     * The returned list follows grid row order and has only rows with picked members; it is empty
     * when nothing was picked.
     */
    public void saveData() {
        List<IPageDimensionEntry> pageDimensionEntryList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : dynamicObjects) {
            String mergeKey = dynamicObject.getString("mergepagekey");
            IPageDimensionEntry entry = getOnePageDimensionEntry(mergeKey);
            if (entry != null) {
                pageDimensionEntryList.add(entry);
            }
        }
        this.getView().returnDataToParent(toByteSerialized(pageDimensionEntryList));
        this.getView().close();
    }


    @SuppressWarnings("unchecked")
    public Set<String> getReportRecordDims() {
        // Reads the parameter once; a missing parameter leaves an empty set.
        if (reportRecordDims == null) {
            reportRecordDims = new HashSet<String>(16);
            Object param = this.getFormCustomParam("param_export_dims");
            if (param != null) {
                reportRecordDims = (Set<String>) deSerializedBytes(param.toString());
            }
        }
        return this.reportRecordDims;
    }


    public void cacheMergePageDimMap(Map<String, IPageDimensionEntry> pageDimensionEntryMap) {
        this.getPageCache().put(CACHE_KEY_MERGE_PAGE_DIM_MAP, toByteSerialized(pageDimensionEntryMap));
    }

    @SuppressWarnings("unchecked")
    public Map<String, IPageDimensionEntry> getMergePageDimMap() {
        // Uses the field first, then the page cache, then an empty LinkedHashMap; with an empty
        // map, openPageMemberF8 opens nothing and saveData returns an empty list.
        if (this.pageDimensionEntryMap == null) {
            if (this.getPageCache().get(CACHE_KEY_MERGE_PAGE_DIM_MAP) != null) {
                pageDimensionEntryMap = (Map<String, IPageDimensionEntry>) deSerializedBytes(
                        this.getPageCache().get(CACHE_KEY_MERGE_PAGE_DIM_MAP));
            } else {
                pageDimensionEntryMap = new LinkedHashMap<>(16);
            }
        }
        return this.pageDimensionEntryMap;
    }


    /**
     * 已经设置的页维度列表转换多选f7结果集
     */
    @SuppressWarnings("unchecked")
    public Map<String, MultiF7Result> pageDimToMultiF7Result() {
        // The parameter holds a serialized list of page dimension entries from an earlier
        // selection.
        Object param = this.getFormCustomParam("param_export_page_dim_mems");
        if (param == null) {
            return new HashMap<String, MultiF7Result>(16);
        }
        List<IPageDimensionEntry> oldPageDimensionEntryList = (List<IPageDimensionEntry>) deSerializedBytes(
                param.toString());
        return MergePageDimManagerService.pageDimToMultiF7ResultMap(oldPageDimensionEntryList, this.getModelId());
    }


    @Override
    protected IDataModel getModel() {
        return this.getView().getModel();
    }


    public long getTemplateId() {
        if (templateId == null) {
            // The form must be opened with param_export_template_id set, because the cached Long
            // is unboxed to a primitive long on return.
            templateId = (Long) this.getFormCustomParam("param_export_template_id");
        }
        return this.templateId;
    }

    @Override
    public long getModelId() {
        if (modelId == null) {
            // Same rule as getTemplateId: KEY_MODEL_ID must be set, since the value is unboxed to
            // long.
            modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        }
        return this.modelId;
    }

}
