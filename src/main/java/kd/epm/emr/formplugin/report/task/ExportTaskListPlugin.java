/*
 * Drives a list of the current user's export tasks. The list is limited to that user, the chosen
 * model and the export type taken from the form's filesource parameter, with the newest start time
 * first. That query is rebuilt when the form loads, when the model field changes and when the
 * refresh button is clicked. Toolbar clicks go to the stop, delete, file list and log detail
 * actions, which read the selected row ids and then refresh the list. The isInit flag is true only
 * during afterCreateNewData, so the first rebuild skips the explicit refresh call. Row packaging
 * rewrites the success/fail count column.
 */
package kd.epm.emr.formplugin.report.task;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.ReportListHelper;
import kd.epm.emr.common.report.ExportTaskStatusEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;

/**
 * 导出任务
 */
public class ExportTaskListPlugin extends AbstractEmrBaseListPlugin implements IReportExportConstant {

    /**
     * 判断是不是第一次加载
     */
    protected boolean isInit = false;

    /**
     * 重写注册监听事件 用于添加事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these five keys are routed in itemClick, so a new button must be added both here
        // and in the switch.
        addItemClickListeners("btn_stop", "btn_delete", "btn_download",
                "btn_logdetail", "btn_refresh");
    }

    /**
     * 创建一个新的数据完成
     * 判断isInit 是否第一次加载
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // isInit stays true only while the default model is set and the query is rebuilt, so
        // refreshBillList sets the filter and order without calling refresh. It is reset
        // afterwards so that later changes do refresh.
        isInit = true;
        // 设置默认的模型
        setDefaultModel();
        // 刷新列表信息
        refreshBillList();
        isInit = false;
    }
    /**
     * 模型切换时刷新列表
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the model field triggers a rebuild, because getQFilter reads the model id for its
        // condition.
        if ("model".equals(name)) {
            refreshBillList();
        }
    }
    /**
     * 模型F7查询的实体
     **/
    @Override
    protected ModelF7ParamContext getModelF7Param() {
        ModelF7ParamContext modelF7ParamContext = (ModelF7ParamContext) super.getModelF7Param();
        modelF7ParamContext.setEntityNumber("emr_report_list");
        return modelF7ParamContext;
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_stop":
                stopExportTask();
                break;
            case "btn_delete":
                deleteExportTask();
                break;
            case "btn_download":
                showExportFileList();
                break;
            case "btn_logdetail":
                showLogDetail();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }
    /**
     * 获取唯一选中行的数据主键值，选中多行时提示并返回0
     **/
    public long getSelectOneId() {
        List<Long> selectedIds = getSelectTaskIds(true);
        // Zero is returned when nothing or several rows are selected, and callers check the id
        // with LongUtil.isvalidLong before acting. Only the multi-row case shows the single-choice
        // tip here, because getSelectTaskIds has already reported the empty case.
        long id = 0;
        if (CollectionUtils.isNotEmpty(selectedIds)) {
            if (selectedIds.size() == 1) {
                id = selectedIds.get(0);
            } else {
                getView().showTipNotification(ResManager.loadKDString("该操作只能单选，请重新选择数据行后操作。", "ExportTaskListPlugin_0", "epm-emr-formplugin"));
            }
        }
        return id;
    }

    /**
     * 展示日志的详情
     * exportsnapshot  构建的信息
     * exportresult    导出的结果信息
     **/
    public void showLogDetail() {
        long selectOneId = getSelectOneId();
        if(LongUtil.isvalidLong(selectOneId)) {
            // p1 carries the build snapshot and p2 the export result, and
            // ReportExportDetailsPlugin copies both into its large text fields.
            Pair<String, String> exportTaskInfo = ExportTaskHelper.getExportTaskInfo(selectOneId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("emr_export_detail");
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("exportsnapshot", exportTaskInfo.p1);
            formShowParameter.setCustomParam("exportresult", exportTaskInfo.p2);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 展示导出的文件列表
     **/
    public void showExportFileList() {
        // 获取选中的第一行的主键Id
        long taskId = getSelectOneId();
        if (LongUtil.isvalidLong(taskId)) {
            // Appending the form id and the task id to this page's id gives each task's file list
            // its own page id.
            final String pageId = getView().getPageId() + "emr_export_file" + taskId;
            // The file list receives the task id, the same export type enum that getQFilter uses,
            // and the current model id.
            ReportListHelper.showListForm(getView(), MapInitHelper.ofMap("task",taskId,"filesource" , getExportTypeEnum(), "model",this.getModelId())
                    , "bos_list", "emr_export_file", pageId);
        }
    }

    /**
     * 删除任务
     **/
    public void deleteExportTask() {
        // The helper's boolean selects the success or failure text of the operation log entry, and
        // the list is refreshed in either case.
        boolean isSuccess = ExportTaskHelper.deleteExportTasks(getSelectTaskIds(true));
        OperationLogUtil.writeLog(getBizAppId(), "emr_export_tasklist",
                new OperationTypeInfo("btn_delete",  // 需要提前准备好操作 Key 以及操作的文本名称
                        new MultiLangEnumBridge(
                                "删除任务",
                                "ExportTaskListPlugin_1",
                                "epm-emr-formplugin")),
                isSuccess ?  new MultiLangEnumBridge(
                        "删除任务成功",
                        "ExportTaskListPlugin_2",
                        "epm-emr-formplugin") :  new MultiLangEnumBridge(
                        "删除任务失败",
                        "ExportTaskListPlugin_3",
                        "epm-emr-formplugin")

        );
        refreshBillList();
    }

    /**
     * 停止导出任务
     **/
    public void stopExportTask() {
        ExportTaskHelper.stopExportTasks(getSelectTaskIds(true));
        refreshBillList();
    }

    /**
     * 获取选中的行数据
     **/
    public List<Long> getSelectTaskIds(boolean isShowTips) {
        List<Long> selectedIds = this.getSelectedIds();
        // The tip is shown only when asked for, and the same list is returned in both cases.
        if (CollectionUtils.isEmpty(selectedIds) && isShowTips) {
            getView().showTipNotification(ResManager.loadKDString("请选择操作数据行。", "ReportListPlugin_8", "epm-emr-formplugin"));
        }
        return selectedIds;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds the same user, model and type conditions that refreshBillList installs, with the
        // same newest-first order, so both query paths show the same rows.
        e.getQFilters().add(getQFilter());
        e.setOrderBy("starttime desc");
    }
    /**
     * 刷新信息列表
     **/
    protected void refreshBillList() {
        BillList billList = this.getBillList();
        // Clearing the selection keeps ids chosen before the rebuild from carrying into the next
        // action.
        billList.clearSelection();
        billList.setOrderBy("starttime desc");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(this.getQFilter());
        billList.setQueryFilterParameter(fp);
        if (!isInit) {
            billList.refresh();
        }
    }

    /**
     *
     * 获取查询的条件
     **/
    public QFilter getQFilter() {
        // Every query is limited to the logged-in user's tasks. The model condition is added only
        // when the model id passes isvalidLong, and the type condition always uses the code of the
        // filesource export type.
        QFilter qFilter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        long modelId = this.getModelId();
        if (LongUtil.isvalidLong(modelId)) {
            qFilter.and("model", "=", modelId);
        }
        qFilter.and("type", "=", this.getExportTypeEnum().getCode());
        return qFilter;
    }
    /**
     *
     * 获取导出的类型
     **/
    public ExportTypeEnum getExportTypeEnum() {
        // The type comes from the form's filesource custom parameter, so one list form can serve
        // different export types depending on how it is opened.
        return ExportTaskHelper.getExportTypeEnum(this.getFormCustomParam("filesource"));
    }

    @Override
    protected IDataModel getModel() {
        return this.getView().getModel();
    }

    /**
     * 对于单据列表，可以通过此接口控制列表中的数据如何展示
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc column = (DynamicTextColumnDesc) e.getSource();
            // Only rows whose status differs from the RUNNING code are reformatted, and running
            // rows keep the column's own value.
            if ("successandfailcount".equals(column.getFieldKey()) && !ExportTaskStatusEnum.RUNNING.getCode().equals(e.getRowData().getString("status"))) {
                int completeReport = e.getRowData().getInt("completereport");
                int successReport = Math.max(e.getRowData().getInt("successreport"), 0);
                // Shows successes and failures, where failures are completed minus successful and
                // both are floored at zero. For example, completereport 5 with successreport 3
                // gives 3/2, successreport -1 gives 0/5, and successreport 6 with completereport 4
                // gives 6/0.
                String value = successReport + "/" + Math.max(completeReport - successReport, 0);
                e.setFormatValue(value);
            }
        }
    }

}
