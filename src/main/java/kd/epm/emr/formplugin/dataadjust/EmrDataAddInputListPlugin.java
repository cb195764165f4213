/*
 * Backs the data add-input list: it guards and dispatches the list toolbar, opens the edit page
 * and the import dialog, and starts a background Excel export. The edit page and the import form
 * report back through closedCallBack. That method refreshes the list when the edit page closes, or
 * when an import returns "import". It also turns a finished export into client downloads and an
 * operation log entry. Row keys chosen for editing go into the page cache under "selectIds". The
 * export takes its query condition from the page cache entry "cache_tuple_filter".
 */
package kd.epm.emr.formplugin.dataadjust;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.dataadjust.AdjustDataAsynExcelExportTask;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class EmrDataAddInputListPlugin extends EmrDataBaseListPlugin {

    /**
     * Action id for the import dialog's close callback; closedCallBack refreshes only when this
     * action returns the string "import".
     */
    public static final String DATA_IMPORT = "data_import";


    /**
     * For the edit button, a true result from either inherited check (no business model selected,
     * or an enabled scheme exists) cancels the click, so the edit page is not opened.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // A cancel already set by the base class is left as is and the edit checks are skipped.
        if (evt.isCancel()) {
            return;
        }
        if ("bar_edit".equals(evt.getItemKey())) {
            if (checkSelectBizModel(true) || checkExistEnableScheme()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_refresh":
                initTree();
                break;
            case "bar_edit":
                showDataInputEditPage();
                break;
            case "bar_import":
                showImportView();
                break;
            case "bar_export":
                exportData();
                break;
            case "bar_save":
                // Saving is not done here: the toolbar press is forwarded as an EpbsContext
                // message to the "emr_dataeditcontent" page.
                sendMessage("emr_dataeditcontent", new EpbsContext("bar_save", null));
                break;
            default:
                break;
        }
    }


    /**
     * The list row keys of the selection are cached as JSON and also resolved to data passed to
     * the edit page; with nothing selected an empty list "[]" is cached.
     */
    private void showDataInputEditPage() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Integer> selectedIds = selectedRows.stream().map(ListSelectedRow::getRowKey).collect(Collectors.toList());

        getPageCache().put("selectIds", SerializationUtils.toJsonString(selectedIds));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_data_addinput");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizmodel", getSelectBizModelId());
        formShowParameter.setCustomParam("selectedData", getSelectedData(selectedIds));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
        formShowParameter.setCaption(ResManager
                .loadKDString("数据补录", "EmrDataAddInputListPlugin_3", "epm-emr-formplugin"));
        // The callback action id is the form id "emr_data_addinput", which is exactly what
        // closedCallBack matches to refresh the list when the page closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
        getView().showForm(formShowParameter);

    }

    /**
     * A non-blank message from checkCanExport stops the export with a tip. Otherwise
     * AdjustDataAsynExcelExportTask runs as a stoppable real-time job that can go to the
     * background, and its result comes back under action "export_data".
     */
    private void exportData() {
        String msg = checkCanExport();
        if (StringUtils.isNotBlank(msg)) {
            getView().showTipNotification(msg);
            return;
        }

        // Stays null when no rows are selected, so the task gets no "selectData"; with rows, the
        // selected data is Kryo-serialized and Base64-encoded to travel as a string parameter.
        String selectDataStr = null;
        List<Integer> selectedIds = getSelectedRows().stream().map(ListSelectedRow::getRowKey).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(selectedIds)) {
            selectDataStr = KryoUtil.serializeAndBase64(getSelectedData(selectedIds));
        }

        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder
                .setCanStop(true)
                .setJobInfoCanStop(true)
                .setShowClose(true)
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("数据导出", "EmrDataAddInputListPlugin_2", "epm-emr-formplugin"))
                .setTaskClassName(AdjustDataAsynExcelExportTask.class.getName())
                .addCustomParams("modelId", getModelId())
                .addCustomParams("bizModelId", LongUtil.toLong(getFocusNodeId()))
                .addCustomParams("condition", getPageCache().get("cache_tuple_filter"))
                .addCustomParams("selectData", selectDataStr)
                .showForm(this, new CloseCallBack(this, "export_data"));
    }

    /**
     * Needs a selected business model; the import form id is resolved through getMetaDataEntity
     * and opened modally with the model and business model ids.
     */
    private void showImportView(){
        Long bizModelId = getSelectBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据模型。",
                    "EmrDataAdjustPlugin_3", "epm-emr-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getMetaDataEntity(getView(), "emr_data_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("bizModelId", bizModelId);
        showParameter.setCaption(ResManager.loadKDString("数据导入", "EmrDataAdjustPlugin_9", "epm-emr-formplugin"));
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), DATA_IMPORT);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * An import or edit-page close refreshes the list. An export result is read as returnData map
     * → "taskinfo" (JSON text) → "data" object; any missing step leaves the Optional empty.
     * Non-empty "urls" take priority over the stop flag. Example: data {"urls":[],"isStop":true}
     * shows the stop tip. Data {"urls":[]} has no isStop, so getBoolean yields null, the Optional
     * is empty, orElse(false) applies and the no-data tip shows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ((DATA_IMPORT.equals(actionId) && "import".equals(event.getReturnData())) || "emr_data_addinput".equals(actionId)) {
            refreshBillList();
        } else if ("export_data".equals(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> dowanDataMap = (Map<String, Object>) event.getReturnData();
            @SuppressWarnings("unchecked")
            Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap)
                    .map(e -> e.get("taskinfo"))
                    .map(e -> (JSONObject) JSONUtils.parse(e.toString(), JSONObject.class))
                    .map(e -> e.getJSONObject("data"));
            List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class))
                    .orElse(Collections.EMPTY_LIST);
            String overMaxDataTip = dataObject
                    .map(e -> e.getString("overMaxDataTip"))
                    .orElse(null);
            if (CollectionUtils.isNotEmpty(urls)) {
                // Each file URL is authorized for download under this model and app, then pushed
                // to the client as a "download" action.
                for (String url : urls) {
                    DownFileUtil.authorizedDownLoadFileUrl(url, getModelId(), AppTypeEnum.EMR.getAppNum(), "emr_datainputlist", "47150e89000000ac");
                    ((IClientViewProxy) getPlugin().getView().getService(IClientViewProxy.class)).addAction("download", url);
                }
                // Stays empty when no business model is selected, so the export is still logged,
                // just without a number.
                String bizModelNum = "";
                Long bizModelId = getSelectBizModelId();
                if (bizModelId != null) {
                    bizModelNum = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId).getNumber();
                }
                writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(bizModelNum));
                // Shown after a successful export when the task reports that the row limit was
                // exceeded.
                if (StringUtils.isNotBlank(overMaxDataTip)) {
                    getView().showTipNotification(overMaxDataTip);
                }
            } else if (dataObject.map(e -> e.getBoolean("isStop")).orElse(false)) {
                getView().showTipNotification((ResManager.loadKDString("用户终止导出。",
                        "EmrDataAddInputListPlugin_5", "epm-emr-formplugin")));
            } else {
                getView().showTipNotification((ResManager.loadKDString("没有可导出的数据，请检查查询条件。",
                        "EmrDataAdjustPlugin_6", "epm-emr-formplugin")));
            }

        }
    }


    @Override
    protected FormShowParameter getShowSchemeListParameter() {
        FormShowParameter parameter = super.getShowSchemeListParameter();
        // Only the caption of the inherited scheme list form is changed.
        parameter.setCaption(ResManager.loadKDString("数据补录方案列表", "EmrDataAddInputListPlugin_1", "epm-emr-formplugin"));
        return parameter;
    }

    @Override
    String getSchemeModel() {
        return "1";
    }
}
