/*
 * Runs a form that exports many reports at once. The user picks a model and a report scheme, then
 * narrows dimension members, report statuses and templates, and sets how output files and sheets
 * are named. From there the user either publishes an export task or saves the settings as an
 * export scheme. Working state lives in the page cache as serialized values: the export parameter,
 * the per-dimension member selections keyed by element sign, the transfer-node ids and the
 * file-name setting. Each cache getter deserializes a fresh copy, so a change only sticks once it
 * is written back. Changing the model or report scheme is confirmed first and then cascades
 * through rptSchemeChanged, while export and save both rebuild a ReportExportParamVO from the form
 * fields and those caches.
 */
package kd.epm.emr.formplugin.report.batchexport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.transfer.TransferNode;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.helper.ExportSchemeHelper;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.export.helper.ExportTemplateHelper;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.report.helper.ReportSchemeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.service.MergePageDimManagerService;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.common.report.constant.IReportSchemeConstant;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 报表批量导出插件
 */
public class ReportBatchExportPlugin extends AbstractEmrBaseFormPlugin
        implements IReportSchemeConstant, SearchEnterListener, TreeNodeClickListener, TreeNodeCheckListener,
        BeforeF7SelectListener, DynamicPage, IReportConstant, IReportExportConstant {
    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The member-range panel is a dynamic page whose element controls are created at runtime,
        // so their click listeners are bound here from the page returned by getPage; each
        // element's sign is also its control key and the callback id later seen in click and
        // closedCallBack.
        super.registerListener(e);
        // 添加维度成员范围面板事件
        initAreaListener(getPage(getView()));
        // labeladd and vectoradd open template selection, fileclick and sheetclick the naming
        // dialog, filtermember the template page-member form; all of them pass through click,
        // which first requires a model and a report scheme.
        this.addClickListeners(new String[]{"labeladd", "vectoradd", "fileclick", "sheetclick", "filtermember"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        // beforeF7Select narrows the lookup lists of these three fields.
        addF7SelectListener(this, "model", "rptscheme", "exportscheme");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The member panel and the template list are both built from the cached export parameter,
        // so its page-dimension entries seed the member selections.
        initDimMemRangePanel();
        ExportTemplateHelper.loadExportTemplateByParamVO(this, getCacheReportExportParamVO());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // false means the sheet side starts with only the report node selected; a file setting
        // already in the cache is kept and only its labels are refreshed.
        initFileNameContainer(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller may pass a serialized ReportExportParamVO under reportExportParam; it is cached
        // and applied to the header fields and status boxes only (isLoadAll false), while member
        // ranges and templates are read from the cache during bind.
        if (null != this.getView().getFormShowParameter().getCustomParam("reportExportParam")) {
            ReportExportParamVO initialParam = (ReportExportParamVO) deSerializedBytes(
                    (String) this.getView().getFormShowParameter().getCustomParam("reportExportParam"));
            cacheReportExportParamVO(initialParam);
            loadReportExportParam(initialParam, false);
        } else {
            // Without a passed parameter the form starts from a default one holding every report
            // status except BACKAPPLY.
            initReportExportParam();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        // Export publishes a task, the two save items persist the current settings as an export
        // scheme, and the task-list button opens the task list for this model and this plugin's
        // export type.
        switch (itemkey) {
            case "bar_export":
                export();
                break;
            case "bar_schemasave":
                exportSchemeSave();
                break;
            case "bar_schemasaveas":
                exportSchemeSaveAs();
                break;
            case "btn_exporttasklist":
                ExportTaskHelper.showTaskListForm(getView(), getModelId(), getExportTypeEnum());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // Every click, including member-panel element clicks that fall to the default branch, is
        // blocked until a model and report scheme are chosen; basicCheck tells the user which one
        // is missing.
        if (!basicCheck()) {
            return;
        }
        switch (itemKey) {
            case "labeladd":
            case "vectoradd":
                // Both add controls open the same template picker for the current model and report
                // scheme.
                ExportTemplateHelper.openSelectTemplatePage(this, getModelId(), getRptSchemeId());
                break;
            case "fileclick":
            case "sheetclick":
                // One dialog serves both labels; the flag tells it whether file names or sheet
                // names are being edited.
                showFormFileNameRule("fileclick".equals(itemKey));
                break;
            case "filtermember":
                ExportTemplateHelper.showTemplatePageMemFrom(this, getModelId(), getAreaElementInfos());
                break;
            default:
                // Any other key is an element sign from the member panel and opens that
                // dimension's member picker.
                showFormDimF7(itemKey);
        }
    }

    /**
     * 文件名称设置窗口
     *
     * @param isFile 文件/sheet
     */
    private void showFormFileNameRule(boolean isFile) {
        // Runs first so that, if the sheet grouping in the transfer panel changed since the
        // setting was cached, the dialog opens with a freshly defaulted setting matching the new
        // grouping rather than rules built for the old one.
        checkGroupChanged();
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("emr_filename_rule");
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID", this.getModelId());
        // getCacheTransferNodes returns a new list, so removing from it leaves the cached ids
        // intact. For file names the dialog gets all node ids minus those selected for sheets;
        // nodes R, A and B with R on the sheet side leave A and B as file groups.
        List<String> transferNodeIds = getCacheTransferNodes();
        if (isFile) {
            transferNodeIds.removeAll(getSelectedTransferNodes());
        }
        params.put("idGroups", SerializationUtils.toJsonString(transferNodeIds));
        params.put("isFile", isFile);
        // The current setting is passed in its serialized form, or null when nothing is cached.
        params.put("fileSettingVO", getCacheExportFileSettingVOStr());
        showParam.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this,
                isFile ? "callBack_fileNameRule_file" : "callBack_fileNameRule_sheet");
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    // 用户修改分组即修改《记录维度与文件分组的关系》，文件名称应该重置
    private void checkGroupChanged() {
        if (isTransferNodeSelectChanged()) {

            // Group keys are the text after '#' in a node id such as 100#ENT. File groups are
            // every node's key minus the sheet keys: with nodes R, ENT and ACC and only ENT
            // selected, sheet groups are [ENT] and file groups [R, ACC], and the whole cached
            // setting is replaced by the default for that split.
            List<String> sheetGroup = getSelectedTransferNodes().stream()
                    .map(e -> e.split("#")[1]).collect(Collectors.toList());
            List<String> fileGroup = getCacheTransferNodes().stream()
                    .map(e -> e.split("#")[1]).collect(Collectors.toList());
            fileGroup.removeAll(sheetGroup);
            cacheExportFileSettingVO(ReportExportHelper.defaultExportFileSettingVO(this.getModelId(), fileGroup, sheetGroup));
        }
    }

    /**
     * 面板编辑按钮事件
     *
     * @param itemKey
     */
    protected void showFormDimF7(String itemKey) {
        // Does nothing when no report scheme is picked or the key is not a known element sign.
        DynamicObject rptSchemeObj = getRptSchemeObj();
        AreaElementInfo elementInfo = getAreaElementInfo(itemKey);
        if (rptSchemeObj == null || elementInfo == null) {
            return;
        }
        String dimNumber = elementInfo.getNumber();
        // 回调
        CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
        // F7参数
        EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(Long.valueOf(this.getModelId()), dimNumber);

        // The picker is limited to the views of the scheme's business model: for biztype "0" they
        // come from the domain's view map keyed by dimension id, otherwise from the business
        // model's own entry for this dimension, which may be absent, in which case no view filter
        // is set.
        Long dimId = getModelCache().getDimension(dimNumber).getId();
        Long bizModelId = rptSchemeObj.getLong("bizmodelid");
        String bizType = rptSchemeObj.getString("biztype");
        if ("0".equals(bizType)) {
            f7params.setViewFilterList((List) EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(bizModelId).getDimViewMap().get(dimId));
        } else {
            f7params.setBizModelId(bizModelId);
            IBizModelDim dim = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId).getBizModelDim(dimNumber);
            if (dim != null) {
                f7params.setViewFilterList(dim.getViewIds());
            }
        }
        // Members chosen earlier are stored serialized under memberList and preselected, so
        // reopening the picker shows the previous choice.
        if (StringUtils.isNotEmpty((CharSequence) elementInfo.get("memberList"))) {
            f7params.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(
                    (MultiF7Result) deSerializedBytes((String) elementInfo.get("memberList"))));
        }

        // Views are enabled without clearing picks on a view change, all data is returned,
        // permissions are checked and several members may be chosen; the result comes back to
        // closedCallBack under this element's sign.
        f7params.setEnableView(true);
        f7params.setClearSelectWhenChangeView(false);
        f7params.setReturnAllData(true);
        f7params.setVerifyPermission(true);
        f7params.setMultiSelect(true);
        f7params.setShowCustomProperty(false);
        //不显示维度属性列
        f7params.setShowCustomPropertyColumn(false);
        f7params.setShowTextAndTimeProp(false);
        NewF7Utils.openF8(this.getView(), f7params, closeCallBack);
    }

    /**
     * 回调
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Action ids are either fixed names or, in the default branch, the sign of a member-panel
        // element whose picker was opened in showFormDimF7.
        switch (actionId) {
            case "callBack_labeladd":
                // The template selection result is handed to ExportTemplateHelper with the current
                // model id.
                ExportTemplateHelper.selectTemplateCallBack(this, getModelId(), event.getReturnData());
                break;
            case "callBack_fileNameRule_file":
            case "callBack_fileNameRule_sheet":
                handleFileNameRuleCallBack(returnData, actionId);
                break;
            case "bar_export":
                // Completion of a published export task: the helper downloads the result through
                // the report list entity and writes a batch-export log entry, with success or
                // failure taken from the boolean it supplies.
                ExportTaskHelper.exportCloseCallBack(event, getView(), getPageCache(),
                        ExportTaskHelper.getResultMultiLangEnumBridge(false, true),
                        url -> downloadFile(url, "emr_report_list", "4AT346GDF2U2"),
                        b -> writeLog(new OperationTypeInfo("btn_batchexport", ExportTaskHelper.getMultiLangEnumBridge(false)),
                                ExportTaskHelper.getResultMultiLangEnumBridge(false, b.booleanValue())));
                break;
            case "callBack_reportbatchexport_save_as":
                // The save-as dialog returns a map whose exportscheme entry is the new scheme id;
                // it is set inside beginInit/endInit like the other programmatic loads here, then
                // the field is refreshed, the user notified and the save logged with that id.
                if (returnData instanceof Map) {
                    OperationTypeInfo operationTypeInfo = new OperationTypeInfo("btn_batchexport", new MultiLangEnumBridge(
                            "报表批量导出方案另存。", "ReportBatchExportPlugin_10", "epm-emr-formplugin"));
                    Long schemeId = (Long) ((Map) returnData).get("exportscheme");
                    if (IDUtils.isNotNull(schemeId)) {
                        this.getModel().beginInit();
                        this.getModel().setValue("exportscheme", schemeId);
                        this.getView().updateView("exportscheme");
                        this.getModel().endInit();
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("方案另存成功。", "ReportBatchExportPlugin_11", "epm-emr-formplugin", new Object[0]));
                        writeLog(operationTypeInfo, new MultiLangEnumBridge(
                                "方案%s另存成功。", "ReportBatchExportPlugin_17", "epm-emr-formplugin",
                                new Object[]{schemeId}));
                    }
                }
                break;
            case "exportscheme":
                this.getView().updateView("flexpanelap2");
                break;
            case "call_back_page_member":
                ExportTemplateHelper.callBackPageMember(this, event.getReturnData(), this.getModelId());
                break;
            default:
                // getAreaElementInfos hands back a deserialized copy, so the new memberList and
                // display value only persist because the map is written back with
                // cacheAreaElementInfos.
                Map<String, AreaElementInfo> elementInfoMap = getAreaElementInfos();
                AreaElementInfo elementInfo = elementInfoMap.get(actionId);
                if (elementInfo != null && (returnData instanceof MultiF7Result)) {
                    MultiF7Result multiF7Result = (MultiF7Result) returnData;
                    String showText = multiF7Result.toString();
                    this.setValue(actionId, showText);
                    // 缓存选择数据
                    elementInfo.put("memberList", toByteSerialized(multiF7Result));
                    elementInfo.setValue(showText);
                    this.cacheAreaElementInfos(elementInfoMap);
                }
        }

    }

    private void handleFileNameRuleCallBack(Object returnData, String actionId) {
        // 更新文件名规则
        if (returnData instanceof Map) {
            // File groups come from the idGroups list the dialog returns, sheet groups from the
            // live transfer-panel selection; only the edited half of the setting is replaced and
            // the other half kept.
            boolean isFile = "callBack_fileNameRule_file".equals(actionId);
            Map map = (Map) returnData;
            NameConnectorEnum connector = NameConnectorEnum.getNameConnectorEnum((String) map.get("connector"));
            List<String> groups = null;
            if (isFile) {
                groups = ReportExportHelper.getGroups(
                        (List<String>) SerializationUtils.fromJsonString((String) map.get("idGroups"), List.class));
            } else {
                groups = ReportExportHelper.getGroups(getSelectedTransferNodes());
            }
            // false starts from an empty setting when none is cached, so the update never works on
            // null.
            ExportFileSettingVO vo = getCacheExportFileSettingVO(false);
            if (isFile) {
                vo.setFileConnector(connector);
                vo.setGroupFile(groups);
                vo.setFileNameRule((List<EmrPropertyEntry>) deSerializedBytes((String) map.get("rules")));
            } else {
                vo.setSheetConnector(connector);
                vo.setGroupSheet(groups);
                vo.setSheetNameRule((List<EmrPropertyEntry>) deSerializedBytes((String) map.get("rules")));
            }
            // The sheet name rule is never left empty: it falls back to a single report-name
            // entry, and this runs after file-name edits too.
            if (CollectionUtils.isEmpty(vo.getSheetNameRule())) {
                vo.setSheetNameRule(Lists.newArrayList(
                        ReportExportHelper.getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NAME)));
            }

            cacheExportFileSettingVO(vo);
            updateFileNameLabels(getModelId(), vo);
        }
    }

    private void updateFileNameLabels(Long modelId, ExportFileSettingVO vo) {
        // With no model id a new, empty EpbsModelCache is passed to the preview helper instead of
        // a loaded one; vo is null when initFileNameContainer has just cleared everything.
        EpbsModelCache modelCache = new EpbsModelCache();
        if (IDUtils.isNotNull(modelId)) {
            modelCache = EpbsModelCacheHelper.get(modelId);
        }
        setLabelText("fileclick", ReportExportHelper.getFileNamePreview(modelCache, vo, true));
        setLabelText("sheetclick", ReportExportHelper.getFileNamePreview(modelCache, vo, false));
    }

    private void setLabelText(String ctrlKey, String text) {
        Label label = getControl(ctrlKey);
        label.setText(text);
    }

    private String getCacheExportFileSettingVOStr() {
        return getPageCache().get("CacheExportFileSettingVO");
    }

    private ExportFileSettingVO getCacheExportFileSettingVO(boolean nullable) {
        // nullable true returns null when nothing is cached, letting callers detect a missing
        // setting; false returns a new empty ExportFileSettingVO instead.
        String str = getCacheExportFileSettingVOStr();
        if (str != null) {
            return (ExportFileSettingVO) deSerializedBytes(str);
        }
        return nullable ? null : new ExportFileSettingVO();
    }

    private void cacheExportFileSettingVO(ExportFileSettingVO vo) {
        // rptSchemeChanged and initFileNameContainer pass null here to discard the current
        // setting.
        getPageCache().put("CacheExportFileSettingVO", vo == null ? null : toByteSerialized(vo));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case "model":
                // A first selection proceeds at once. Replacing an existing model is undone and
                // the new id parked in the page cache until the user confirms, because
                // confirmCallBack needs it to reapply. Clearing the field just restores the old
                // value without asking.
                if (null == oldValue) {
                    modelChanged();
                } else {
                    this.getModel().beginInit();
                    this.getModel().setDataChanged(false);
                    this.setValue(key, oldValue);
                    this.getModel().endInit();
                    if (null != newValue) {
                        this.getView().showConfirm(ResManager.loadKDString("修改体系将导致已选数据清空，是否继续？",
                                "ReportBatchExportPlugin_3", "epm-emr-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("call_back_model", this));
                        this.getPageCache()
                                .put("call_back_model", newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("id") : null);
                    }
                    this.getView().updateView(key);
                }
                break;
            case "rptscheme":
                // Same pattern as the model field, except that confirmation is asked even when the
                // new value is empty, so a confirmed clear sets the scheme to null and resets
                // everything that depends on it.
                if (null == oldValue) {
                    this.rptSchemeChanged();
                } else {
                    this.getModel().beginInit();
                    this.getModel().setDataChanged(false);
                    this.getModel().setValue(key, oldValue);
                    this.getModel().endInit();
                    this.getView().showConfirm(ResManager.loadKDString("修改编报将导致除体系外已选数据清空，是否继续？",
                            "ReportBatchExportPlugin_4", "epm-emr-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("call_back_rptScheme", this));
                    this.getPageCache()
                            .put("call_back_rptScheme", newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("id") : null);
                    this.getView().updateView(key);
                }
                break;
            case "exportscheme":
                // Picking an export scheme converts it into a ReportExportParamVO, caches it and
                // loads it fully: header fields, statuses, templates, file-name setting, transfer
                // selection and member ranges. Clearing the field changes nothing.
                if (null != newValue) {
                    this.getModel().beginInit();
                    Long schemeId = ((DynamicObject) newValue).getLong("id");
                    // 更新视图
                    ReportExportParamVO schemeParam = ExportSchemeHelper.exportScheme2ReportExportParam(schemeId);
                    cacheReportExportParamVO(schemeParam);
                    loadReportExportParam(schemeParam, true);
                    this.getModel().endInit();
                }
                break;
            case "box_unweave":
            case "box_weaving":
            case "box_complete":
            case "box_commit":
            case "box_back":
                // 保留不取消的状态
                this.getPageCache().put("last_status_box", key);
                checkRptStatus();
                break;
            case "filtermember":
                // Edits to the filter field go to the template helper, which clears its cached
                // member selections.
                ExportTemplateHelper.clearSelectMemberCaches(e, this, "filtermember");
                break;
            default:
                // Any other key that matches an element sign marks the form dirty; emptying its
                // text also drops the cached member list, so that dimension counts as unselected
                // in getPageDimensionEntries and beforeExportCheck.
                Map<String, AreaElementInfo> areaElementInfos = getAreaElementInfos();
                AreaElementInfo info = areaElementInfos.get(key);
                if (info != null) {
                    this.getModel().setDataChanged(true);
                    if (StringUtils.isEmpty(newValue + "")) {
                        info.put("memberList", null);
                        this.cacheAreaElementInfos(areaElementInfos);
                    }
                }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // Yes reapplies the id parked by propertyChanged and cascades through modelChanged; No
            // keeps the restored old value. The field is refreshed either way.
            case "call_back_model":
                this.getModel().beginInit();
                if (callBackResult.equals(MessageBoxResult.Yes)) {
                    this.getModel().setValue("model", this.getPageCache().get("call_back_model"));
                    modelChanged();
                }
                this.getModel().endInit();
                this.getView().updateView("model");
                break;
            // Same as the model case, using the report scheme id parked under call_back_rptScheme
            // and cascading through rptSchemeChanged.
            case "call_back_rptScheme":
                this.getModel().beginInit();
                if (callBackResult.equals(MessageBoxResult.Yes)) {
                    this.getModel().setValue("rptscheme", this.getPageCache().get("call_back_rptScheme"));
                    rptSchemeChanged();
                }
                this.getModel().endInit();
                this.getView().updateView("rptscheme");
                break;
            // Reached after exportSchemeSave asked whether to overwrite the selected scheme.
            case "call_back_exportscheme":
                if (callBackResult.equals(MessageBoxResult.Yes)) {
                    updateExportScheme();
                }
                break;
            default:
                break;
        }
    }

    private void updateExportScheme() {
        // Overwrites the selected scheme with a parameter rebuilt from the current form, then logs
        // the save with the scheme id and notifies the user; nothing happens without a selected
        // scheme.
        Long schemeId = getExportSchemeId();
        if (IDUtils.isNotNull(schemeId)) {
            ReportExportParamVO reportExportParamVO = generateReportExportParamVO();
            ExportSchemeHelper.saveReportExportScheme(reportExportParamVO, schemeId, false);
            OperationTypeInfo operationTypeInfo = new OperationTypeInfo("save", new MultiLangEnumBridge(
                    "报表批量导出方案保存。", "ReportBatchExportPlugin_14", "epm-emr-formplugin"));
            writeLog(operationTypeInfo, new MultiLangEnumBridge(
                    String.format(ResManager.loadKDString("报表导出方案%s保存成功。",
                            "ReportBatchExportPlugin_15", "epm-emr-formplugin", new Object[0]), schemeId)));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("方案保存成功。", "ReportBatchExportPlugin_16", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化成员选择组件
     *
     * @param page              页面
     * @param areaDimInfoMap 报表区域成员信息
     */
    protected void initAreaValue(Page page, Map<String, AreaElementInfo> areaDimInfoMap) {
        if (page == null || areaDimInfoMap == null) {
            return;
        }
        // Each element's cached display value is copied into its field, or null when it has none;
        // elements without an info entry keep what they show. Values are written between beginInit
        // and endInit and the panel refreshed once.
        this.getModel().beginInit();
        List<String> elementListenerList = new ArrayList<>(16);
        page.getAreaList()
                .forEach(a -> a.getElementListList().forEach(e -> {
                    elementListenerList.add(e.getSign());
                    AreaElementInfo areaDimInfo = areaDimInfoMap.get(e.getSign());
                    if (areaDimInfo != null) {
                        if (areaDimInfo.getValue() != null) {
                            this.setValue(e.getSign(), areaDimInfo.getValue());
                        } else {
                            this.setValue(e.getSign(), null);
                        }
                    }
                }));
        this.getModel().endInit();
        this.getView().updateView("dimmemsrangepanel");

        // Listeners are added for every element sign on the page, including elements that had no
        // info entry.
        if (!elementListenerList.isEmpty()) {
            addClickListeners(elementListenerList.stream().toArray(String[]::new));
        }
    }

    /**
     * 绑定维度成员范围面板事件
     *
     * @param page
     */
    protected void initAreaListener(Page page) {
        if (page == null) {
            return;
        }
        List<String> elementListenerList = new ArrayList<>(16);
        // Unlike initAreaValue this only registers listeners and touches no field values.
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> elementListenerList.add(e.getSign())));
        if (!elementListenerList.isEmpty()) {
            addClickListeners(elementListenerList.stream().toArray(String[]::new));
        }
    }

    /**
     * 缓存维度成员范围数据
     *
     * @param map 报表区域成员信息
     */
    public void cacheAreaElementInfos(Map<String, AreaElementInfo> map) {
        // The whole map is stored as one serialized value, so changing one dimension means
        // rewriting all of them.
        getPageCache().put("ReportListDimInfo", toByteSerialized(map));
    }

    /**
     * 加载维度成员范围数据
     *
     * @return 维度成员范围数据
     */
    protected Map<String, AreaElementInfo> getAreaElementInfos() {
        // Returns a new deserialized map each call, or an empty map when nothing is cached, as
        // before a report scheme is chosen.
        if (StringUtils.isNotEmpty(getPageCache().get("ReportListDimInfo"))) {
            return (Map<String, AreaElementInfo>) deSerializedBytes(getPageCache().get("ReportListDimInfo"));
        }
        return new HashMap<>(16);
    }

    /**
     * 获取面板编辑按钮维度
     *
     * @param sign
     * @return
     */
    private AreaElementInfo getAreaElementInfo(String sign) {
        // Keyed by element sign, which is also the control key passed to click and the callback id
        // of the member picker.
        return getAreaElementInfos().get(sign);
    }

    protected void initDimMemRangePanel() {
        // Rebuilds the member-range panel from the report scheme: infos are created, laid out as
        // elements of dimmemsrangepanel at font size 12, cached, and the page is set and pushed to
        // the view. initAreaValue must come last because it reads the infos back from the cache.
        Page page = new Page();
        Map<String, AreaElementInfo> infoMap = initReportAreaDimInfos();
        ReportSchemeHelper.fillElementToArea(page, "dimmemsrangepanel", infoMap.values());
        adjustPageFontSize(page, 12);
        this.cacheAreaElementInfos(infoMap);
        this.setPage(getView(), page, true);
        page.updatePage(getView());
        initAreaValue(page, getAreaElementInfos());
    }

    /**
     * 加载维度成员范围数据
     *
     * @return Map<String, AreaElementInfo>
     */
    private Map<String, AreaElementInfo> initReportAreaDimInfos() {
        Long rptSchemeId = getRptSchemeId();
        // No report scheme means an empty panel.
        if (IDUtils.isNull(rptSchemeId)) {
            return new HashMap<>(16);
        }
        DynamicObject schemeObj = ReportSchemeProvider.loadReportScheme(rptSchemeId);
        // LinkedHashMap keeps insertion order, so values() hands the elements to fillElementToArea
        // in the scheme's dimension order.
        Map<String, AreaElementInfo> infoMap = new LinkedHashMap<>(16);
        Map<Long, MultiF7Result> dimMemRanges = loadDimMemRanges();
        for (DynamicObject obj : schemeObj.getDynamicObjectCollection("dims_entryentity")) {
            DimTypeBean dimTypeBean = this.getModelCache()
                    .getDimTypeByDimensionId(obj.getLong("dim.id"));
            // Each dimension row of dims_entryentity becomes one element with its name, number and
            // member tree model; its preset value is the range loaded from the cached parameter,
            // if any, kept both as display value and serialized under memberList.
            AreaElementInfo info = new AreaElementInfo(obj.getString("dim.name"),
                    obj.getString("dim.number"), dimTypeBean.getMemberTreemodel(), "dimmemsrangepanel",
                    false, false);
            MultiF7Result f7Result = dimMemRanges.get(obj.getLong("dim.id"));
            info.setValue(f7Result);
            info.put("memberList", f7Result == null ? null : toByteSerialized(f7Result));
            infoMap.put(info.getSign(), info);
        }
        return infoMap;
    }

    private Map<Long, MultiF7Result> loadDimMemRanges() {
        // Turns the page-dimension entries of the cached parameter into F7 results keyed by
        // dimension id, the key initReportAreaDimInfos looks them up by. Null entries are skipped,
        // and with no entries the map stays empty, so every element starts unselected.
        Map<Long, MultiF7Result> ranges = new HashMap<>(16);
        ReportExportParamVO exportParamVO = getCacheReportExportParamVO();
        if (CollectionUtils.isNotEmpty(exportParamVO.getPageDimensionEntries())) {
            for (IPageDimensionEntry dimEntry : exportParamVO.getPageDimensionEntries()) {
                if (null != dimEntry) {
                    MultiF7Result f7Result = new MultiF7Result(null);
                    f7Result.setSelectedMemberList(MergePageDimManagerService
                            .getEpbsSelectedMembers(getModelId(), dimEntry.getDimension().getNumber(),
                                    dimEntry.getMembers()));
                    ranges.put(dimEntry.getDimension().getId(), f7Result);
                }
            }
        }
        return ranges;
    }

    protected void rptSchemeChanged() {
        // Order matters: the export scheme and file setting are dropped first so
        // initFileNameContainer builds a default setting for the new scheme; initReportExportParam
        // then replaces the cached parameter, which the member panel and template loading read, so
        // member ranges start unselected.
        this.setValue("exportscheme", null);
        this.getModel().setDataChanged(false);
        cacheExportFileSettingVO(null);
        initFileNameContainer(false);
        initReportExportParam();
        initDimMemRangePanel();
        ExportTemplateHelper.loadExportTemplateByParamVO(this, getCacheReportExportParamVO());
    }

    protected void modelChanged() {
        // The report scheme is cleared inside beginInit/endInit, then rptSchemeChanged rebuilds
        // everything that depends on it.
        this.getModel().beginInit();
        this.getModel().setValue("rptscheme", null);
        this.getModel().endInit();
        this.getView().updateView("rptscheme");
        this.rptSchemeChanged();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // model uses the standard model list for the report list entity; rptscheme shows only
        // schemes of the current model the user may read and write.
        switch (name) {
            case "model":
                ModelF7ParamContext f7ParamContext = ModelListHelper.createModelF7Ctx(this.getView());
                f7ParamContext.setEntityNumber("emr_report_list");
                ModelListHelper.handleModelShowParam((ListShowParameter) event.getFormShowParameter(), f7ParamContext);
                break;
            case "rptscheme":
                event.addCustomQFilter(ReportSchemeHelper.getRptSchemeQFilter(this.getModelId(), DataPermTypeEnum.READ_WRITE));
                break;
            case "exportscheme":
                // Export schemes are limited to models the user may access under this permission
                // item, then to schemes shared with all or private ones the current user created:
                // perm AND (ALL OR (SELF AND creator)). The current scheme id goes to the list as
                // a custom parameter.
                QFilter filterPerm = new QFilter("model_id", "in",
                        ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, "emr_report_list", "4AT346GDF2U2"));
                QFilter filterAll = new QFilter("accesscontrol", "=", ExportSchemeAccessControlEnum.ALL.getCode());
                QFilter filterSelf = new QFilter("accesscontrol", "=", ExportSchemeAccessControlEnum.SELF.getCode());
                QFilter filterUser = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
                QFilter finFilter = filterPerm.and(filterAll.or(filterSelf.and(filterUser)));
                event.addCustomQFilter(finFilter);
                FormShowParameter param = event.getFormShowParameter();
                param.setCustomParam("exportscheme", this.getExportSchemeId());
                event.setFormShowParameter(param);
                break;
            default:
        }
    }

    private void checkRptStatus() {
        // At least one status must stay checked: when none is, the last toggled box is ticked
        // again inside beginInit/endInit and the user is told why.
        if (this.getReportStatusEnum().size() == 0) {
            this.getModel().beginInit();
            this.getModel().setDataChanged(false);
            this.getModel().setValue(this.getPageCache().get("last_status_box"), true);
            this.getModel().endInit();
            this.getView().showMessage(ResManager.loadKDString("报表状态过滤需有至少一个勾选项。",
                    "ReportBatchExportPlugin_5", "epm-emr-formplugin", new Object[0]));
            this.getView().updateView("filterpanel");
        }
    }

    private void updateRptStatus(List<ReportStatusEnum> statusEnums, boolean value) {
        // An empty list sets every status box to value; otherwise listed statuses get value and
        // the rest its negation. With value true and all statuses but BACKAPPLY, as
        // initReportExportParam builds, every box except the one mapped to BACKAPPLY is ticked.
        if (CollectionUtils.isEmpty(statusEnums)) {
            for (Map.Entry<String, ReportStatusEnum> entry : ReportListConstants.REPORTSTATUSMAP.entrySet()) {
                getModel().setValue(entry.getKey(), value);
            }
        } else {
            for (Map.Entry<String, ReportStatusEnum> entry : ReportListConstants.REPORTSTATUSMAP.entrySet()) {
                if (statusEnums.contains(entry.getValue())) {
                    getModel().setValue(entry.getKey(), value);
                } else {
                    getModel().setValue(entry.getKey(), !value);
                }
            }
        }
    }

    /**
     * 初始化穿梭表
     *
     * @param isLoadNode true：按缓存中的sheet分组设置已选节点， false：默认选中报表节点
     */
    public void initFileNameContainer(boolean isLoadNode) {
        // With neither an export scheme nor a report scheme, the transfer panel, the node cache
        // and the file setting are all cleared and the labels reset.
        if (IDUtils.isNull(getExportSchemeId()) && IDUtils.isNull(getRptSchemeId())) {
            updateTransferContainer((TransferContainer) getControl("filenamecontainer"),
                    new ArrayList<>(16), new ArrayList<>(16));
            cacheTransferNodes(null);
            cacheExportFileSettingVO(null);
            updateFileNameLabels(getModelId(), null);
            return;
        }
        List<TransferNode> transferNodeListData = new ArrayList<>(16);
        List<TransferNode> selectedNodeListData = new ArrayList<>(16);
        DynamicObject schemeObj = ReportSchemeProvider.loadReportScheme(getRptSchemeId());
        DynamicObjectCollection schemeObjs = schemeObj.getDynamicObjectCollection("dims_entryentity");
        // Node ids take the form id#group: the report node uses the report-file id and group
        // constants, each scheme dimension its id and number. The text after '#' is the group key
        // kept in the file setting.
        TransferNode reportNode = new TransferNode(ReportListConstants.REPORT_FILE_ID + "#" + ReportListConstants.REPORT_FILE_GROUP,
                FileNameRuleNodeEnum.REPORT.getName(), false);
        transferNodeListData.add(reportNode);
        for (DynamicObject dObj : schemeObjs) {
            transferNodeListData.add(new TransferNode(dObj.getString("dim.id") + "#" + dObj.getString("dim.number"),
                    dObj.getString("dim.name"), false));
        }
        // 设置更新之前已选的分组
        ExportFileSettingVO cacheExportFileSetting = getCacheExportFileSettingVO(true);
        // isLoadNode restores the sheet side from the cached groupSheet keys in their cached
        // order; keys with no matching node are dropped, and if two nodes share a key the later
        // one wins.
        if (isLoadNode && null != cacheExportFileSetting && null != cacheExportFileSetting.getGroupSheet()) {
            // 获取 selectedNodeMap
            Map<String, TransferNode> selectedNodeMap = transferNodeListData.stream()
                    .collect(Collectors.toMap(e -> e.getId().split("#")[1], e -> e, (existing, replacement) -> replacement));
            // 遍历数组，查找并添加对应的 TransferNode
            for (String sheetName : cacheExportFileSetting.getGroupSheet()) {
                if (selectedNodeMap.containsKey(sheetName)) {
                    selectedNodeListData.add(selectedNodeMap.get(sheetName));
                }
            }
        } else {
            // 默认选中报表文件名称
            selectedNodeListData.add(reportNode);
        }
        // 更新穿梭面板
        updateTransferContainer((TransferContainer) getControl("filenamecontainer"),
                transferNodeListData, selectedNodeListData);

        // All node ids are cached so the naming dialog and checkGroupChanged can work out the file
        // groups without reading the control.
        cacheTransferNodes(transferNodeListData.stream().map(e -> e.getId()).collect(Collectors.toList()));
        // 更新文件名称面板
        if (getCacheExportFileSettingVO(true) == null) {
            List<String> groupFile = transferNodeListData.stream()
                    .map(e -> e.getId().split("#")[1]).collect(Collectors.toList());
            List<String> groupSheet = selectedNodeListData.stream()
                    .map(e -> e.getId().split("#")[1]).collect(Collectors.toList());
            groupFile.removeAll(groupSheet);

            cacheExportFileSettingVO(ReportExportHelper.defaultExportFileSettingVO(getModelId(), groupFile, groupSheet));
        }
        updateFileNameLabels(getModelId(), getCacheExportFileSettingVO(true));
    }

    private void updateTransferContainer(TransferContainer transferContainer, List<TransferNode> allNodes,
                                         List<TransferNode> selectedNodes) {
        // Besides setting the control's lists, the selected node objects are posted back to the
        // client under filenamecontainer.
        if (transferContainer != null) {
            transferContainer.setTransferListData(allNodes, selectedNodes == null ? null :
                    selectedNodes.stream().map(e -> e.getId()).collect(Collectors.toList()));
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.postBack("filenamecontainer", MapInitHelper.ofMap("selected", selectedNodes));
        }
    }

    private List<String> getSelectedTransferNodes() {
        // Selected data arrives as maps; each id is the full id#group string. An empty list is
        // returned when nothing is selected.
        List<Object> nodes = ((TransferContainer) getControl("filenamecontainer")).getSelectedData();
        if (CollectionUtils.isNotEmpty(nodes)) {
            return nodes.stream().map(e -> ((Map) e).get("id") + "").collect(Collectors.toList());
        }
        return new ArrayList<>(16);
    }

    // 检查用户是否修改了文件名称分组选择
    private boolean isTransferNodeSelectChanged() {
        // Compares the selected group keys with the cached groupSheet as ordered lists, so the
        // same groups in another order count as a change; a missing groupSheet is treated as
        // empty.
        List<String> nodes = getSelectedTransferNodes();
        List<String> uiSelected = nodes == null ? new ArrayList<>(16) : nodes.stream()
                .map(e -> e.split("#")[1]).collect(Collectors.toList());
        ExportFileSettingVO vo = getCacheExportFileSettingVO(false);
        List<String> cacheSelected = vo.getGroupSheet() == null ? new ArrayList<>(16) : vo.getGroupSheet();
        return !uiSelected.equals(cacheSelected);
    }

    private void cacheTransferNodes(List<String> transferNodes) {
        // Node ids are stored as a JSON array.
        this.getPageCache().put("cacheTransferNodes",
                transferNodes == null ? null : SerializationUtils.toJsonString(transferNodes));
    }

    @SuppressWarnings("unchecked")
    private List<String> getCacheTransferNodes() {
        String str = this.getPageCache().get("cacheTransferNodes");
        return str == null ? new ArrayList<>(16) : (List<String>) SerializationUtils.fromJsonString(str, List.class);
    }

    /**
     * 检查页面数据与体系关联的报表维度是否匹配
     *
     * @return true通过 false不通过
     */
    private boolean beforeExportCheck() {
        // Export needs a model and report scheme, a member choice for every panel dimension, at
        // least one template row, and overlap between chosen members and the scheme's record
        // ranges, checked in that order.
        if (!basicCheck()) {
            return false;
        }

        List<IPageDimensionEntry> pageDimensionEntries = getPageDimensionEntries();
        // getPageDimensionEntries skips dimensions without a memberList, so a list shorter than
        // the panel means some dimension was left empty.
        if (pageDimensionEntries.size() < getAreaElementInfos().size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("维度成员范围存在未选择项，请补全。",
                            "ReportBatchExportPlugin_6", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("schemeentryentity");
        if (CollectionUtils.isEmpty(entries)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择报表模板。",
                            "ReportBatchExportPlugin_7", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (!checkDim(this.getRptSchemeId(), pageDimensionEntries)) {
            return false;
        }
        return true;
    }

    // 基础校验
    private boolean basicCheck() {
        // A missing model is an error notification, a missing report scheme only a tip; the model
        // is checked first.
        if (null == this.getModel().getValue("model")) {
            this.getView().showErrorNotification(ResManager.loadKDString("未选择体系或体系已被删除，请选择体系。",
                    "ReportBatchExportPlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (null == this.getModel().getValue("rptscheme")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择编报方案。",
                            "ReportBatchExportPlugin_2", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查页面所选成员与编报方案的报表记录成员范围是否有交集
     *
     * @param pageDimensionEntries
     * @return true各维度均有交集，false存在无交集的维度
     */
    private boolean checkDim(Long rptSchemeId, List<IPageDimensionEntry> pageDimensionEntries) {
        // 方案对应的维度成员范围
        Map<String, List<IDimensionMember>> memberRanges =
                ReportSchemeProvider.getMemberRanges(rptSchemeId.longValue());
        // For each chosen dimension the selected members are expanded into record members and the
        // scheme's range into a set of ids. Validation fails once a dimension has no record member
        // inside the range: expanded ids {1, 2} against range {2, 3} pass, against {3} fail.
        // Dimensions without a scheme range are skipped.
        boolean isValid = true;
        for (IPageDimensionEntry dimensionEntry : pageDimensionEntries) {
            if (null == dimensionEntry || null == dimensionEntry.getMembers() || null == dimensionEntry.getDimension()) {
                continue;
            }
            //取得记录维度
            List<ReportRecordDimMember> reportRecordDimMembers = new ArrayList<>(16);
            dimensionEntry.getMembers().forEach(
                    m -> reportRecordDimMembers.addAll(ReportExportHelper.getRecordDimMemberList(
                            ReportExportHelper.getMemberRangeItem(getModelId(),
                                    dimensionEntry.getDimension().getNumber(),
                                    m))));

            // 维度中所有的成员Id
            String k = dimensionEntry.getDimension().getNumber();
            Set<Long> memberIds = new HashSet<>(16);
            if (!memberRanges.containsKey(k)) {//如果没有该维度的成员范围
                continue;
            }
            // matchItems adds the id of every member a range item matches.
            memberRanges.get(k).forEach(
                    m -> ReportExportHelper
                            .getMemberRangeItem(getModelId(), k, m)
                            .matchItems(s -> memberIds.add(s.getId())));
            List<String> invalidDim = getInvaildDimensions(reportRecordDimMembers, memberIds);
            // An entry whose members expand to nothing also fails here, since both counts are
            // zero.
            if (invalidDim.size() == reportRecordDimMembers.size()) {
                isValid = false;
                break;
            }
        }
        if (!isValid) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前成员范围与编报方案的报表记录成员范围无交集，无可导出的报表。",
                            "ReportBatchExportPlugin_9", "epm-emr-formplugin", new Object[0]));
        }
        return isValid;
    }

    private List<String> getInvaildDimensions(List<ReportRecordDimMember> reportRecordDimMembers, Set<Long> memberIds) {
        // Returns the name of each record member whose id is outside memberIds, duplicates kept;
        // the caller only compares its size.
        List<String> invalidDimensions = new ArrayList<>(16);
        if (reportRecordDimMembers.size() > 0) {
            reportRecordDimMembers.forEach(m -> {
                if (!memberIds.contains(m.getId())) {
                    invalidDimensions.add(m.getName());
                }
            });
        }
        return invalidDimensions;
    }

    /**
     * 发起报表导出任务
     */
    private void export() {
        // Validation comes first; the task result returns to closedCallBack under bar_export.
        if (!beforeExportCheck()) {
            return;
        }
        ExportTaskHelper.publishExportTask(getView(), generateReportExportParamVO(),
                new CloseCallBack(this, "bar_export"), false);
    }

    /**
     * 保存为方案
     */
    private void exportSchemeSave() {
        // With a scheme selected, saving overwrites it after confirmation through
        // call_back_exportscheme; otherwise it behaves as save-as.
        if (IDUtils.isNotNull(getExportSchemeId())) {
            this.getView().showConfirm(ResManager.loadKDString("原有的导出设置将被覆盖，请确认。",
                    "ReportBatchExportPlugin_13", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("call_back_exportscheme", this));
        } else {
            exportSchemeSaveAs();
        }
    }

    /**
     * 另存为方案
     */
    private void exportSchemeSaveAs() {
        if (saveAsCheck()) {
            FormShowParameter formParams = new FormShowParameter();
            // The dialog's page id joins the form id with this page's id, tying the dialog page to
            // this page.
            formParams.setPageId("emr_export_scheme" + this.getView().getPageId());
            formParams.getOpenStyle().setShowType(ShowType.Modal);
            formParams.setFormId("emr_export_scheme");
            // The current settings go serialized to the dialog, which returns the new scheme id
            // under callBack_reportbatchexport_save_as.
            formParams.setCustomParam("emr_rptbatchexport", toByteSerialized(generateReportExportParamVO()));
            CloseCallBack closeCallBack = new CloseCallBack(this, "callBack_reportbatchexport_save_as");
            formParams.setCloseCallBack(closeCallBack);
            this.getView().showForm(formParams);
        }
    }

    private boolean saveAsCheck() {
        // Unlike basicCheck, a single tip covers either missing field.
        if (null == this.getValue("model") || null == this.getValue("rptscheme")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系与编报方案。",
                    "ReportBatchExportPlugin_18", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 初始化Param
     */
    private void initReportExportParam() {
        // The default parameter holds an export context for the current model and report scheme
        // and every status except BACKAPPLY; it is cached because the member panel and template
        // loading read it from there.
        ReportExportParamVO initialParam = new ReportExportParamVO();
        initialParam.setExportContext(ObjectConvertUtils.createExportContext(getModelId(), getRptSchemeId()));
        List<ReportStatusEnum> reportStatusEnums = ReportStatusEnum.getAllReportStatusEnum();
        // 默认不导出“打回申请中”的状态
        reportStatusEnums.remove(ReportStatusEnum.BACKAPPLY);
        initialParam.setReportStatusEnums(reportStatusEnums);
        cacheReportExportParamVO(initialParam);
        loadReportExportParam(initialParam, false);
    }

    private void loadReportExportParam(ReportExportParamVO initialParam, boolean isLoadAll) {
        // Header fields and status boxes are always applied. With isLoadAll, templates, file
        // setting, transfer selection and member ranges follow; the file setting must be cached
        // before initFileNameContainer(true), which restores the sheet groups from it, and the
        // parameter itself must already be in the cache.
        loadExportContext(initialParam.getExportContext());
        // 状态
        updateRptStatus(initialParam.getReportStatusEnums(), true);
        // 更新界面
        this.getView().updateView("filterpanel");
        this.getView().updateView("filesettingpanel");
        this.getView().updateView("flexpanelap2");
        if (isLoadAll) {
            ExportTemplateHelper.loadExportTemplateByParamVO(this, getCacheReportExportParamVO());
            cacheExportFileSettingVO(initialParam.getExportFileSettingVO());
            initFileNameContainer(true);
            initDimMemRangePanel();
        }
    }

    /**
     * 加载设置项
     *
     * @param context
     */
    private void loadExportContext(ExportContext context) {
        // Model and report scheme are set only when present, so a missing id leaves the field as
        // it is; format falls back to XLSX. A null context sets the model from getModelId, XLSX
        // and no packaging.
        if (null != context) {
            if (IDUtils.isNotNull(context.getModelId())) {
                this.getModel().setValue("model", context.getModelId());
            }
            if (IDUtils.isNotNull(context.getRptSchemeId())) {
                this.getModel().setValue("rptscheme", context.getRptSchemeId());
            }
            if (null != context.getFileFormat()) {
                this.getModel().setValue("exportformatcombo", context.getFileFormat().getCode());
            } else {
                this.getModel().setValue("exportformatcombo", FileFormatEnum.XLSX.getCode());
            }
            this.getModel().setValue("pack_download", context.isNeedPackage());
        } else {
            this.getModel().setValue("model", getModelId());
            this.getModel().setValue("exportformatcombo", FileFormatEnum.XLSX.getCode());
            this.getModel().setValue("pack_download", false);
        }
    }

    private ReportExportParamVO generateReportExportParamVO() {
        // Gathers what export and saving need from the form and caches: scheme name, description
        // and access control when a scheme is selected, member ranges, context, template rows, the
        // cached file setting (possibly null) and ticked statuses.
        ReportExportParamVO reportExportParam = new ReportExportParamVO();
        if (null != getExportScheme()) {
            reportExportParam.setExportSchemeName(getExportScheme().getLocaleString("name"));
            reportExportParam.setExportSchemeDesc(getExportScheme().getLocaleString("description"));
            reportExportParam.setAccessControlEnum(
                    ExportSchemeAccessControlEnum
                            .getExportSchemeAccessControlEnum(getExportScheme().getString("accesscontrol")));
        }
        reportExportParam.setPageDimensionEntries(getPageDimensionEntries());
        reportExportParam.setExportContext(getExportContext());
        reportExportParam.setExportTemplateList(ExportTemplateHelper.getExportTemplateList(this));
        reportExportParam.setExportFileSettingVO(getCacheExportFileSettingVO(true));
        reportExportParam.setReportStatusEnums(getReportStatusEnum());
        return reportExportParam;
    }

    private List<IPageDimensionEntry> getPageDimensionEntries() {
        // One entry per panel dimension that has a cached memberList, converted from the stored F7
        // result into dimension members; dimensions with no choice are left out.
        List<IPageDimensionEntry> res = new ArrayList<>(16);
        Map<String, AreaElementInfo> elementInfoMap = getAreaElementInfos();
        for (Map.Entry<String, AreaElementInfo> entry : elementInfoMap.entrySet()) {
            if (null != entry.getValue().get("memberList")) {
                MultiF7Result multiF7Result = (MultiF7Result) deSerializedBytes((String) entry.getValue().get("memberList"));
                res.add(ReportSchemeProvider.toPageMemberEntries(getModelId(), entry.getValue().getDimNumber(),
                        MergePageDimManagerService.getDimensionMembers(multiF7Result)));
            }
        }
        return res;
    }

    public ExportTypeEnum getExportTypeEnum() {
        return ExportTypeEnum.REPORT;
    }

    private ExportContext getExportContext() {
        ExportContext exportContext = new ExportContext();
        // Export scheme id and number are included only when a scheme is selected; format and
        // packaging are read from the form fields.
        exportContext.setModelId(getModelId());
        exportContext.setRptSchemeId(getRptSchemeId());
        if (null != this.getExportScheme()) {
            exportContext.setExportSchemeId(this.getExportScheme().getLong("id"));
            exportContext.setExportSchemeNum(this.getExportScheme().getString("number"));
        }
        exportContext.setFileFormat(
                FileFormatEnum.getFileFormatEnum((String) this.getModel().getValue("exportformatcombo")));
        exportContext.setNeedPackage((Boolean) this.getModel().getValue("pack_download"));
        exportContext.setExportTypeEnum(getExportTypeEnum());
        return exportContext;
    }

    private List<ReportStatusEnum> getReportStatusEnum() {
        // Collects the statuses whose checkbox, named by the map key, is ticked: the reverse of
        // updateRptStatus.
        List<ReportStatusEnum> reportStatusEnums = new ArrayList<>(16);
        for (Map.Entry<String, ReportStatusEnum> entry : ReportListConstants.REPORTSTATUSMAP.entrySet()) {
            if ((Boolean) getModel().getValue(entry.getKey())) {
                reportStatusEnums.add(entry.getValue());
            }
        }
        return reportStatusEnums;
    }

    private void cacheReportExportParamVO(ReportExportParamVO reportExportParam) {
        // afterCreateNewData, the exportscheme change and initReportExportParam write this cache;
        // member ranges and templates are reloaded from it.
        getPageCache().put("reportExportParam", toByteSerialized(reportExportParam));
    }

    private ReportExportParamVO getCacheReportExportParamVO() {
        // Never returns null: an empty parameter is returned when nothing is cached.
        if (null != getPageCache().get("reportExportParam")) {
            return (ReportExportParamVO) deSerializedBytes(getPageCache().get("reportExportParam"));
        }
        return new ReportExportParamVO();
    }

    protected Long getRptSchemeId() {
        // Returns 0L, not null, when no report scheme is chosen.
        DynamicObject schemeObj = this.getRptSchemeObj();
        if (schemeObj != null) {
            return IDUtils.toLong(schemeObj.get("id"));
        }
        return 0L;
    }

    protected DynamicObject getRptSchemeObj() {
        return (DynamicObject) this.getModel().getValue("rptscheme");
    }

    protected Long getExportSchemeId() {
        // Returns 0L, not null, when no export scheme is chosen.
        if (null != this.getExportScheme()) {
            return this.getExportScheme().getLong("id");
        }
        return 0L;
    }

    protected DynamicObject getExportScheme() {
        return (DynamicObject) this.getModel().getValue("exportscheme");
    }

    private void adjustPageFontSize(Page page, int fontSize) {
        // Attaches style callbacks to the page: each area gets the given font size and each
        // element the same size at 20% width. A null or empty area list leaves the page unstyled.
        List<Area> areas = page.getAreaList();
        if (null != page.getAreaList() && page.getAreaList().size() > 0) {
            for (Area area : areas) {
                Consumer<ControlAp> areaStyle = (ControlAp control) -> {
                    control.setFontSize(fontSize);
                };
                area.setCustomStyle(areaStyle);
                if (null != area.getElementListList() && area.getElementListList().size() > 0) {
                    for (Element element : area.getElementListList()) {
                        Consumer<ControlAp> style = (ControlAp control) -> {
                            control.setFontSize(fontSize);
                            control.setWidth(new LocaleString("20%"));
                        };
                        element.setCustomStyle(style);
                    }
                }
            }
        }
    }

    @Override
    protected IDataModel getModel() {
        // Returns the model held by this plugin's view.
        return this.getView().getModel();
    }
}
