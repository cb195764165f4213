/*
 * Shows the report compilation records of one model, grouped by report scheme, for a set of chosen
 * templates. Template ids arrive as a Base64 form parameter or from the template F7 and are kept
 * serialized in the page cache under "templates". initData queries the matching records, counts
 * them per scheme into the scheme grid, picks a scheme row and caches its id under "schemeid",
 * then fills the record grid with that scheme's records. Record columns are seven fixed fields
 * plus rptdimN columns, one per dimension of the scheme, with member ids turned into member
 * numbers. Deletion runs after a confirm dialog, a scheme write check and a per-record permission
 * split.
 */
package kd.epm.emr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.business.report.model.ReportRecordInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class ReportRecordsPlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener{

    /**
     * One key shared by the template field, the click control, the F7 close callback action id and
     * the page cache entry that holds the serialized id list.
     */
    public static final String TEMPLATES = "templates";

    public static final String ENTRYENTITY_RPTSCHEME = "entryentity_rptscheme";
    public static final String ENTRYENTITY_RPTRECORDS = "entryentity_rptrecords";

    /**
     * Used both as the page cache key for the selected scheme and as the scheme grid field that
     * stores each row's scheme id.
     */
    public static final String SCHEMEID = "schemeid";

    /**
     * Form parameter holding a Base64-serialized list of template ids, in the same form
     * cacheSelectedTemplates writes, so it can be cached without conversion.
     */
    public static final String SELECTED_TEMPLATES = "selectedTemplates";

    /**
     * Prefix of the dimension columns in the record grid; getRptDims builds rptdim0 through
     * rptdim17 from it.
     */
    public static final String RPTDIM = "rptdim";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[]{"toolbar"});

        this.addClickListeners(new String[]{TEMPLATES});

        // The row click listener is only attached when the scheme grid exists on the form, so
        // entryRowClick never fires for a form without it.
        EntryGrid schemeEntry = this.getControl(ENTRYENTITY_RPTSCHEME);
        if (schemeEntry != null) {
            schemeEntry.addRowClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取模型值
        this.getModel().setValue(getModelSign(), IDUtils.toLong(this.getFormCustomParam("KEY_MODEL_ID")));

        //获取模板清单传递的参数
        String selectedTemplatesStr = (String) this.getFormCustomParam(SELECTED_TEMPLATES);
        // With no template parameter the cache stays empty and initData only clears both grids.
        if (StringUtils.isNotEmpty(selectedTemplatesStr)) {
            //模板选中部分缓存
            cacheSelectedTemplatesStr(selectedTemplatesStr);

            // Deserialized again only to look up display names; the cache keeps the raw string.
            List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(selectedTemplatesStr);
            //显示模板名称
            this.getModel().setValue(TEMPLATES, getTemplateNames(templateIds));
        }

        //初始化界面数据
        initData();
    }

    /**
     * @Description 绑定后，如果有实体有数据，点击指定行
     */
    @Override
    public void afterBindData(EventObject e) {
        // Passing false only selects a row and caches its scheme id; the record grid was already
        // filled by initData, and the call does nothing if a row is already selected.
        super.afterBindData(e);
        //实体有数据，默认选中方案行
        this.defaultSchemeEntrySelect(null, false);
    }

    /**
     * @Description 点击事件
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (TEMPLATES.equals(key)) {//模板多选，模板F7
            // Opened from the template list, the F7 offers only templates the user may manage;
            // otherwise read-write templates. The cached ids are passed as the current selection,
            // and the result comes back to closedCallBack under the action id "templates".
            DataPermTypeEnum permTypeEnum = isFromTemplate() ? DataPermTypeEnum.MANAGE : DataPermTypeEnum.READ_WRITE;
            TemplateProcessHelper.showFormTemplateSelect(this.getView(), this.getModelId(), null, permTypeEnum, new ArrayList<>(this.getCacheSelectedTemplates()), new CloseCallBack(this, TEMPLATES), true);
        }
    }

    /**
     * @Description 工具条事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        long modelId = getModelId();

        // A missing model blocks every toolbar item, refresh included, before the switch is
        // reached.
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportRecordsPlugin_1",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        switch (itemkey) {
            case "btn_refresh"://刷新
                this.initData();
                break;
            case "btn_delete"://删除
                // The confirm callback id is the item key, which confirmCallBack matches to start
                // the real deletion.
                if (CollectionUtils.isNotEmpty(this.getSelectedRptRecordRows())) {
                    this.getView().showConfirm(ResManager.loadKDString("删除记录后将无法恢复，是否确定删除？", "ReportRecordsPlugin_8",
                            "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(itemkey, this));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "ReportRecordsPlugin_9",
                            "epm-emr-formplugin", new Object[0]));
                }
                break;
            default:
        }
    }

    /**
     * @Description 点击方案行
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
        int row = evt.getRow();
        // Only clicks on the scheme grid change state; clicks on the record grid are ignored here.
        if (ENTRYENTITY_RPTSCHEME.equals(key)) {
            this.selectRptSchemeRow(row);
        }
    }

    /**
     * @Description 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            if ("btn_delete".equals(evt.getCallBackId())) {//删除
                // A missing scheme id counts as permitted, so deletion still proceeds when no
                // scheme row is cached.
                boolean hasPermission = checkSchemePermission();
                if (hasPermission) {
                    this.handleDelete();
                    // Passing null makes the record list re-query the server so deleted rows
                    // disappear; the scheme grid counts are not recomputed here.
                    this.refreshRecordList(null);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("无编报方案的读写使用权。", "ReportRecordsPlugin_10",
                            "epm-emr-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * @Description 处理字段变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A new model makes the cached template ids meaningless, so they are dropped before
            // reloading; with an empty cache initData clears both grids.
            case "model":
                this.clearTemplateSelect();
                this.initData();
                break;
            case TEMPLATES:
                // Only the first change is read; a blank or null value means the user cleared the
                // field.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null || StringUtils.isBlank(newValue.toString())) {//置空清理所有缓存
                    this.clearTemplateSelect();
                }
                this.initData();
                break;
            default:
        }
    }

    /**
     * @Description 获取选择的结果
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The type check skips closes where the F7 returned nothing, such as a cancel.
        if (TEMPLATES.equals(actionId) && evt.getReturnData() instanceof ListSelectedRowCollection) {//模板多选，模板F7
            ListSelectedRowCollection col = (ListSelectedRowCollection) evt.getReturnData();
            StringJoiner joiner = new StringJoiner(",");
            List<Long> ids = new ArrayList<>(col.size());
            col.forEach(r -> {
                // A null name is joined as an empty string so the displayed text still has one
                // slot per template, e.g. "A,,C".
                joiner.add(r.getName() == null ? "" : r.getName());
                ids.add(IDUtils.toLong(r.getPrimaryKeyValue()));
            });

            //模板选中部分缓存
            cacheSelectedTemplates(ids);

            //显示模板名称
            this.getModel().setValue(TEMPLATES, joiner.toString());
        }
    }

    /**
     * @Description 初始化界面数据
     */
    public void initData() {
        IDataModel model = this.getModel();
        List<Long> selectedTemplates = this.getCacheSelectedTemplates();
        if (CollectionUtils.isNotEmpty(selectedTemplates)) {
            // A null scheme id queries records of every scheme for the chosen templates, so one
            // query feeds both grids.
            DynamicObjectCollection rptEntities = ReportRecordHandler.queryRptRecords(getModelId(), null, selectedTemplates);

            //统计每个方案下的记录数
            Map<Long, AtomicInteger> schemeRecords = new HashMap<>(16);
            Map<Long, Pair<String, String>> schemeInfos = new HashMap<>(16);
            Map<Long, String> templatesInfos = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(rptEntities)) {
                for (DynamicObject r : rptEntities) {
                    Long schemeId = r.getLong("rptscheme.id");
                    Long templateId = r.getLong("template.id");
                    // Counts records per scheme id; e.g. records in schemes 10, 10, 20 give {10=2,
                    // 20=1}.
                    schemeRecords.computeIfAbsent(schemeId, k -> new AtomicInteger(0)).incrementAndGet();
                    // Overwritten for each record of a scheme, so the last record's number and
                    // name are kept.
                    schemeInfos.put(schemeId, new Pair<>(r.getString("rptscheme.number"), r.getString("rptscheme.name")));
                    templatesInfos.putIfAbsent(templateId, r.getString("template.name"));
                }
            }
            //初始化方案分录
            this.initSchemeEntryEntity(model, schemeRecords, schemeInfos);
            //默认选择
            this.defaultSchemeEntrySelect(rptEntities, true);
        } else {//清空界面
            // Clearing the cached scheme keeps later refreshes from reading a scheme that is no
            // longer shown.
            this.getPageCache().put(SCHEMEID, null);
            model.deleteEntryData(ENTRYENTITY_RPTSCHEME);
            model.deleteEntryData(ENTRYENTITY_RPTRECORDS);
        }
    }

    /**
     * @Description 初始化方案分录
     */
    private void initSchemeEntryEntity(IDataModel model, Map<Long, AtomicInteger> schemeRecords
            , Map<Long, Pair<String, String>> schemeInfos) {
        // Old rows are removed first so reloading never duplicates schemes; an empty count map
        // leaves the grid empty.
        model.deleteEntryData(ENTRYENTITY_RPTSCHEME);
        if (schemeRecords == null || schemeRecords.isEmpty()) {
            return;
        }
        // Rows are created in one batch and then filled by index in HashMap iteration order, so
        // scheme rows are not sorted.
        model.batchCreateNewEntryRow(ENTRYENTITY_RPTSCHEME, schemeRecords.size());
        // Values are set in init mode, so updateView is needed afterwards to send them to the
        // client.
        model.beginInit();
        int i = 0;
        for (Map.Entry<Long, AtomicInteger> entry : schemeRecords.entrySet()) {
            model.setValue(SCHEMEID, entry.getKey(), i);
            Pair<String, String> schemeNumberName = schemeInfos.get(entry.getKey());
            if (schemeNumberName != null) {
                model.setValue("schemenumber", schemeNumberName.p1, i);
                model.setValue("schemename", schemeNumberName.p2, i);
            }
            model.setValue("recordcount", entry.getValue().get(), i);
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRYENTITY_RPTSCHEME);
    }

    /**
     * @Description 获取选择的记录行
     */
    public DynamicObjectCollection getSelectedRptRecordRows() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Selected row indices refer directly to positions in the record entry collection.
        int[] selectRows = this.<EntryGrid>getControl(ENTRYENTITY_RPTRECORDS).getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRYENTITY_RPTRECORDS);
            for (int r : selectRows) {
                rows.add(col.get(r));
            }
        }
        // Returns an empty collection, never null, when nothing is selected.
        return rows;
    }

    /**
     * @Description 获取选择记录行的记录id
     */
    public List<Long> getSelectedRptRecordIds() {
        // recordid holds the record primary key, filled from the "id" select field in
        // initRecordList.
        return getSelectedRptRecordRows().stream().map(row -> row.getLong("recordid")).collect(Collectors.toList());
    }

    /**
     * @Description 检查当前方案权限
     */
    public boolean checkSchemePermission() {
        Long schemeId = getSchemeId();
        if (IDUtils.isNotNull(schemeId)) {
            // Checks write permission on the cached scheme within the scheme catalog tree of the
            // current model.
            BizTreeListPermContext permContext = ReportPermTreeHelper.getBizTreeListPermContext(getModelId(), "emr_reportschemecatalog", "emr_rptscheme", DataPermTypeEnum.WRITE);
            Collection<Long> list = BizDataPermHelper.getRightLists(permContext, Lists.newArrayList(schemeId));
            //有权限点，但未查询到含有权限的方案
            return list == null || !list.isEmpty();
        }
        // No cached scheme means there is nothing to check, so the action is allowed.
        return true;
    }

    /**
     * @Description 删除逻辑
     */
    public void handleDelete() {
        EMROperationResult result = new EMROperationResult();
        List<Long> recordIds = this.getSelectedRptRecordIds();
        if (CollectionUtils.isNotEmpty(recordIds)) {
            //查询的同时初步检查模板的读写、管理权限和数据维度成员的读写权限
            Tuple<List<ReportRecordInfo>, List<ReportRecordInfo>, List<Pair<ReportRecordInfo, String>>> checkResult =
                    ReportRecordHandler.checkPermission(recordIds, isFromTemplate());
            List<ReportRecordInfo> hasPermRecords = checkResult.p1;
            List<ReportRecordInfo> noPermTemps = checkResult.p2;
            List<Pair<ReportRecordInfo, String>> noPermMems = checkResult.p3;

            // Shared title for every error entry built below.
            String errorTitle = ResManager.loadKDString("以下报表编制记录删除失败", "ReportRecordsPlugin_2",
                    "epm-emr-formplugin", new Object[0]);
            //没有模板的读写和管理权限
            if (CollectionUtils.isNotEmpty(noPermTemps)) {
                // %s is filled with the record's combined dimension values.
                String tempMsg = ResManager.loadKDString("【%s】：无报表模板的读写使用权或管理权。", "ReportRecordsPlugin_3", "epm-emr-formplugin", new Object[0]);
                noPermTemps.forEach(r -> {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(r.getId());
                    errorInfo.setTitle(errorTitle);
                    errorInfo.setMessage(String.format(tempMsg, r.getValuesCombine()));
                    errorInfo.setErrorLevel(ErrorLevel.Error.name());
                    result.addErrorInfo(errorInfo);
                });
            }
            //没有编报记录成员的读写权限
            if (CollectionUtils.isNotEmpty(noPermMems)) {
                // %1$s is the record's combined values and %2$s the member text returned with it.
                String dimMemMsg = ResManager.loadKDString("【%1$s】：无报表记录成员【%2$s】的读写权限。", "ReportRecordsPlugin_4", "epm-emr-formplugin", new Object[0]);
                noPermMems.forEach(pair -> {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(pair.p1.getId());
                    errorInfo.setTitle(errorTitle);
                    errorInfo.setMessage(String.format(dimMemMsg, pair.p1.getValuesCombine(), pair.p2));
                    errorInfo.setErrorLevel(ErrorLevel.Error.name());
                    result.addErrorInfo(errorInfo);
                });
            }

            //有权限的执行删除
            if (CollectionUtils.isNotEmpty(hasPermRecords)) {
                // A set keeps the delete filter free of duplicate ids.
                Set<Long> deleteIds = hasPermRecords.stream().map(ReportRecordInfo::getId).collect(Collectors.toSet());
                // Only records that passed every check are deleted; the rest are reported below
                // without being touched.
                DeleteServiceHelper.delete("emr_reportentity", new QFilter[]{new QFilter("id", "in", deleteIds)});
                //记录成功日志
                List<MultiLangEnumBridge> opDescriptions = new ArrayList<>(hasPermRecords.size());
                // One log line per deleted record, carrying its combined values.
                hasPermRecords.forEach(r -> opDescriptions.add(new MultiLangEnumBridge(
                        "%s", "ReportRecordsPlugin_5", "epm-emr-formplugin", new Object[]{r.getValuesCombine()})));
                OperationLogUtil.batchWriteLog(getBizAppId(), "emr_reportentity", OperationTypeEnum.DELETE, opDescriptions, "");
            }
            //异常提示
            if (CollectionUtils.isNotEmpty(result.getAllErrorInfo())) {
                String opName = ResManager.loadKDString("删除记录", "ReportRecordsPlugin_6", "epm-emr-formplugin", new Object[0]);
                String opMsg = ResManager.loadKDString("以下报表编制记录删除失败", "ReportRecordsPlugin_7", "epm-emr-formplugin", new Object[0]);
                // The failure count is the selected count minus the deleted count; e.g. 5 selected
                // with 3 permitted reports 2.
                ShowOperationMsgHelper.showOperationResultMulti(result, opName, this.getView(), opMsg
                        , recordIds.size() - hasPermRecords.size(), 5);
            } else {
                // Shown only when no record was rejected.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportRecordsPlugin_11",
                        "epm-emr-formplugin", new Object[0]));
            }
        }
    }


    /**
     * @Description 模板选中记录，转化为字符串
     */
    private void cacheSelectedTemplates(List<Long> selectedTemplates) {
        // An empty or null list stores null, which getCacheSelectedTemplates reads as nothing
        // selected.
        cacheSelectedTemplatesStr(CollectionUtils.isEmpty(selectedTemplates) ? null : SerializationUtils.serializeToBase64(selectedTemplates));
    }

    /**
     * @Description 模板选中记录，缓存，key为templates
     */
    private void cacheSelectedTemplatesStr(String selectedTemplatesStr) {
        this.getPageCache().put(TEMPLATES, selectedTemplatesStr);
    }

    /**
     * @Description 获取缓存的模板选中记录
     */
    public List<Long> getCacheSelectedTemplates() {
        String str = this.getPageCache().get(TEMPLATES);
        if (StringUtils.isNotEmpty(str)) {
            // Expects the same Base64 form written by cacheSelectedTemplates or passed in by the
            // form parameter.
            return (List<Long>) SerializationUtils.deSerializeFromBase64(str);
        }
        // A fresh empty list, not null, lets callers test emptiness or copy it directly.
        return new ArrayList<>();
    }

    /**
     * @Description 是否为从编报模板联查进来的客户端。
     */
    public boolean isFromTemplate() {
        // True only when the parent view is the template list; this raises the F7 permission to
        // manage and is passed to the record permission check.
        return this.getView().getParentView() != null && "emr_templatelist".equals(this.getView().getParentView().getEntityId());
    }

    /**
     * @Description 获取模板名称
     */
    public String getTemplateNames(List<Long> templateIds) {
        if (CollectionUtils.isNotEmpty(templateIds)) {
            StringJoiner joiner = new StringJoiner(",");
            // Names are joined in query result order, which may differ from the order of the given
            // ids.
            QueryServiceHelper.query("emr_templateentity"
                    , "id,number,name", new QFilter[]{new QFilter("id", "in", templateIds)}
            ).forEach(r -> joiner.add(r.getString("name")));
            return joiner.toString();
        }
        // Null input gives null, which empties the template field when shown.
        return null;
    }

    /**
     * @Description 选中方案行，刷新编制记录
     */
    public void selectRptSchemeRow(int row) {
        DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY_RPTSCHEME, row);
        if (dynamicObject != null) {
            // The scheme id is stored as a string because the page cache holds strings;
            // getSchemeId parses it back.
            this.getPageCache().put(SCHEMEID, dynamicObject.getString("schemeid"));
            // Null forces a fresh query for this scheme with the cached templates.
            this.refreshRecordList(null);

            int recordCnt = dynamicObject.getInt("recordcount");
            int entryCnt = getModel().getEntryRowCount(ENTRYENTITY_RPTRECORDS);
            // Keeps the count cell in line with what was actually loaded; e.g. a cell showing 4
            // while the query returns 3 rows is set to 3.
            if (entryCnt != recordCnt) {
                getModel().setValue("recordcount", entryCnt, row);
            }
        }
    }

    /**
     * Dimension number to record field name for the scheme; built on first use from the scheme id
     * cached at that moment and reused afterwards.
     */
    private LinkedHashMap<String,String> recordDimMap = null;

    /**
     * @Description 获取构成方案编码的数据维度
     */
    public LinkedHashMap<String,String> getReportRecordDimMap() {
        if (recordDimMap == null) {
            recordDimMap = ReportSchemeProvider.getReportRecordDimMap(getSchemeId());
        }
        return recordDimMap;
    }

    /**
     * Dimension number to grid column, assigned in dimension map order; e.g. dimensions D1 and D2
     * become rptdim0 and rptdim1.
     */
    private LinkedHashMap<String,String> reportEntryFieldMap = null;

    /**
     * @Description 获取维度代码与分录的映射
     */
    private LinkedHashMap<String,String> getReportEntryFieldMap() {
        if (reportEntryFieldMap == null) {
            reportEntryFieldMap = new LinkedHashMap<>();
            AtomicInteger i = new AtomicInteger(0);
            // The counter gives each dimension the next free column index in iteration order.
            this.getReportRecordDimMap().forEach((k,v) -> reportEntryFieldMap.put(k, RPTDIM + i.getAndIncrement()));
        }
        return reportEntryFieldMap;
    }

    private Set<String> rptDims = null;

    /**
     * @Description 获取所有维度字段
     */
    public Set<String> getRptDims() {
        // Fixed set of all 18 possible dimension columns, used to hide every one of them before
        // the scheme's own columns are shown.
        if (rptDims == null) {
            rptDims = new HashSet<>(18);
            for (int i = 0; i < 18; i++) {
                rptDims.add(RPTDIM + i);
            }
        }
        return rptDims;
    }

    /**
     * @Description 默认选择方案分录中的某一行
     */
    private void defaultSchemeEntrySelect(DynamicObjectCollection rptEntities, boolean refreshRecordList) {
        EntryGrid egrid = this.getControl(ENTRYENTITY_RPTSCHEME);
        // Acts only when no scheme row is selected, so an existing user selection is never
        // replaced.
        if (egrid != null && (egrid.getSelectRows() == null || egrid.getSelectRows().length == 0)) {
            int selectedRow = 0;
            Long schemeId = getSchemeId();
            if (IDUtils.isNotNull(schemeId)) {//缓存有选择，则定位该行
                DynamicObjectCollection schemeCol = getModel().getEntryEntity(ENTRYENTITY_RPTSCHEME);
                Long cachedSchemeId = schemeId;
                // Falls back to the first row's scheme, or null on an empty grid, in case the
                // cached scheme is no longer listed.
                schemeId = schemeCol.isEmpty() ? null : schemeCol.get(0).getLong("schemeid");
                for (int i = 0; i < schemeCol.size(); i++) {
                    // Finds the row of the cached scheme; e.g. cached 20 with rows [10, 20]
                    // selects row 1.
                    if (cachedSchemeId.equals(schemeCol.get(i).getLong("schemeid"))) {
                        selectedRow = i;
                        schemeId = cachedSchemeId;
                        break;
                    }
                }
            } else {
                // Without a cached scheme the first row's scheme is taken.
                schemeId = IDUtils.toLong(getModel().getValue(SCHEMEID, selectedRow));
            }

            //选择方案行，刷新依托该方案查询的编制记录
            egrid.selectRows(selectedRow);
            //缓存选中方案
            getPageCache().put(SCHEMEID, schemeId + "");
            if (refreshRecordList) {
                this.refreshRecordList(rptEntities);
            }
        }
    }

    /**
     * @Description 刷新编制记录行
     */
    public void refreshRecordList(DynamicObjectCollection rptEntities) {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY_RPTRECORDS);

        Long schemeId = getSchemeId();
        Long modelId = getModelId();
        if (IDUtils.isNotNull(schemeId)) {
            initRptRecordsEntryCols();

            // Records either come from the caller and are filtered to the cached scheme, or are
            // queried for that scheme.
            Collection<DynamicObject> filteredRecords = null;;
            if (rptEntities != null) {
                filteredRecords = rptEntities.stream().filter(r -> schemeId.equals(r.getLong("rptscheme.id"))).collect(Collectors.toList());
            } else {
                filteredRecords = ReportRecordHandler.queryRptRecords(modelId, schemeId, this.getCacheSelectedTemplates());
            }
            if (CollectionUtils.isNotEmpty(filteredRecords)) {
                this.initRecordList(this.getModelId(), (List<DynamicObject>) filteredRecords);
            }
        } else {
            // With no scheme there is no dimension map to follow, so every dimension column is
            // hidden.
            this.getView().setVisible(false, getRptDims().toArray(new String[0]));
        }
    }

    /**
     * @Description 初始化记录信息
     */
    public void initRecordList(Long modelId, List<DynamicObject> records) {
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(records)) {
            return;
        }
        // The two lists are index-aligned: the value of select field i goes into entry field i.
        Pair<List<String>, List<String>> entryAndSelectFields = getEntryAndSelectFields();
        List<String> entryFields = entryAndSelectFields.p1;
        List<String> selectFields = entryAndSelectFields.p2;

        int recordSize = records.size();
        int fieldSize = entryFields.size();
        // Values are gathered per column, one list per entry field, in record order, as
        // batchCreateEntryRows needs them.
        Map<String,List<Object>> fieldValues = new HashMap<>(fieldSize);
        for (String entryField : entryFields) {
            fieldValues.put(entryField, new ArrayList<>(recordSize));
        }

        //填充基础字段+维度id
        records.forEach(r -> {
            for (int idx = 0; idx < fieldSize; idx++) {
                fieldValues.get(entryFields.get(idx)).add(r.get(selectFields.get(idx)));
            }
        });

        //维度id替换为维度编码。
        LinkedHashMap<String,String> reportRecordDimMap = this.getReportRecordDimMap();
        String selectField;
        for (int i = 0; i < fieldSize; i++) {
            // Only dimension fields whose select name starts with "dim" still hold member ids;
            // base fields were queried by their ".number" and already hold codes.
            if ( (selectField = selectFields.get(i)) != null && selectField.startsWith("dim")) {
                String entryField = entryFields.get(i);
                List<Object> memIds = fieldValues.get(entryField);
                int memberSize = memIds.size();
                List<Object> memNames = new ArrayList<>(memberSize);
                for (Map.Entry<String, String> entry : reportRecordDimMap.entrySet()) {
                    // Finds the dimension whose record field equals this select field; e.g. select
                    // field "dim3" mapped from dimension D1 looks its ids up under D1.
                    if (entry.getValue().equals(selectField)) {
                        String dimNumber =  entry.getKey();
                        for (int j = 0; j < memberSize; j++) {
                            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNumber, IDUtils.toLong(memIds.get(j)));
                            // A member missing from the thread cache leaves a null cell instead of
                            // failing the row.
                            memNames.add(j, mb == null ? null : mb.getNumber());
                        }
                        // The id list of this column is replaced by the list of member numbers.
                        fieldValues.put(entryField, memNames);
                    }
                }
            }
        }

        batchCreateEntryRows(ReportRecordsPlugin.ENTRYENTITY_RPTRECORDS, entryFields, fieldValues);

    }

    /**
     * @Description 批量创建分录
     */
    public void batchCreateEntryRows(String entryKey, List<String> entryFields, Map<String, List<Object>> fieldValues) {
        IDataModel model = this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // Fields without a value list are skipped, so a missing column adds no values rather than
        // failing.
        for (String ef : entryFields) {
            List<Object> values = fieldValues.get(ef);
            if (values != null) {
                vs.addField(ef, values.toArray(new Object[0]));
            }
        }
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        // Values set in init mode reach the client only through this refresh.
        this.getView().updateView(entryKey);
    }

    /**
     * @Description 获取报表编制记录分录字段和查询字段
     */
    private Pair<List<String>, List<String>> getEntryAndSelectFields() {
        // Seven fixed columns, aligned with the seven select fields below; dimension columns are
        // appended after them.
        List<String> entryFields = Lists.newArrayList(new String[]{
                "recordid", "rptnumber", "rptname", "rptschemename",
                "rptstatus", "modifier", "modifytime"
        });
        List<String> selectFields = Lists.newArrayList(new String[]{ "id", "template.number", "template.name"
                , "rptscheme.name", "reportstatus", "modifier.id", "modifytime"});

        LinkedHashMap<String,String> entryFieldMap = this.getReportEntryFieldMap();
        for (Map.Entry<String, String> entry : this.getReportRecordDimMap().entrySet()) {
            String dimNumber = entry.getKey();
            String fieldName = entry.getValue();
            String entryField = entryFieldMap.get(dimNumber);
            entryFields.add(entryField);
            // Base dimension fields are selected by their ".number" to fetch codes directly; other
            // fields return ids that initRecordList converts later.
            selectFields.add(ReportRecordInfo.isBaseField(fieldName) ? fieldName + ".number" : fieldName);
        }

        return Pair.onePair(entryFields, selectFields);
    }

    /**
     * @Description 加载编制记录中的数据维度列：表头和可见性
     */
    public void initRptRecordsEntryCols() {
        LinkedHashMap<String,String> reportRecordDimMap = this.getReportRecordDimMap();
        LinkedHashMap<String,String> entryFieldMap = this.getReportEntryFieldMap();
        EntryGrid recordEntry = this.getControl(ENTRYENTITY_RPTRECORDS);
        for (Map.Entry<String, String> entry : reportRecordDimMap.entrySet()) {
            String entryField = entryFieldMap.get(entry.getKey());
            // Each mapped column's header becomes the dimension's name from the model cache.
            recordEntry.setColumnProperty(entryField, "header", new LocaleString(getModelCache().getDimension(entry.getKey()).getNameString()));
        }

        //默认全部隐藏，只显示方案中的数据维度代码
        this.getView().setVisible(false, getRptDims().toArray(new String[0]));
        this.getView().setVisible(true, entryFieldMap.values().toArray(new String[0]));
    }

    public Long getSchemeId() {
        // Converts the cached string back to a Long for callers.
        return IDUtils.toLong(this.getPageCache().get(SCHEMEID));
    }

    /**
     * @Description 清理缓存
     */
    private void clearTemplateSelect() {
        this.cacheSelectedTemplates(null);
        // Clearing the field also empties the displayed template names.
        this.getModel().setValue(TEMPLATES, null);
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        ModelF7ParamContext context = (ModelF7ParamContext) super.getModelF7Param();
        // The parent form id picks the entity number used by the model F7.
        String entityNumber = getView().getFormShowParameter().getParentFormId();
        if(context !=null && entityNumber != null) {
            if("emr_templatelist".equals(entityNumber)){
                context.setEntityNumber(entityNumber);
            }else{
                // Any parent other than the template list uses the report list entity.
                context.setEntityNumber("emr_report_list");
            }
            return context;
        }
        // With no parent form id or no context, the parent class's context is returned unchanged.
        return (ModelF7ParamContext) super.getModelF7Param();
    }
}
