/*
 * Drives the list of exported files belonging to one export task and one file source, both taken
 * from the form custom parameters "task" and "filesource". The same task-and-source filter scopes
 * the list query, the manual refresh and the cleanup of expired files run when the form data is
 * created. Toolbar buttons download the selected files individually or as a package, and a
 * hyperlink click downloads the focused row. Every download attempt, including one with nothing
 * selected, writes an operation log entry marking success or failure.
 */
package kd.epm.emr.formplugin.report.task;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.OperationLogUtil;

public class ExportFileListPlugin extends AbstractEmrBaseListPlugin implements IReportExportConstant {
    /**
     * When true, refreshBillList only sets the order and filter without reloading the list; it
     * starts false and this class never changes it.
     */
    protected boolean isInit = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("btn_download", "btn_packagedown","btn_refresh");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_download":
                download(false, getSelectedIds());
                break;
            case "btn_packagedown":
                download(true, getSelectedIds());
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 下载文件按钮
     *
     * @param isNeedPackage     是否需要打包
     * @param selectIds         选中ID
     */
    public void download(boolean isNeedPackage, List<Long> selectIds) {
        if(CollectionUtils.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择操作数据行。", "ReportListPlugin_8", "epm-emr-formplugin", new Object[0]));
            writeLog(false, isNeedPackage);
            return;
        }

        long modelId = getModelId();
        // Each export result's file path is first authorized for this model and business app, then
        // pushed to the client as a download action, so one download action is queued per result
        // returned.
        ExportTaskHelper.getExportResults(isNeedPackage, selectIds, ExportTaskHelper.getDefaultZipFileName(getExportTypeEnum())).forEach(result->{
            DownFileUtil.authorizedDownLoadFileUrl(result.getFilePath(), modelId, getBizAppId(), "emr_report_list", "4AT346GDF2U2");
            ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("download", result.getFilePath());
        });
        // The selected files are marked as downloaded only after all download actions have been
        // queued.
        ExportTaskHelper.markDownload(selectIds);
        writeLog(true, isNeedPackage);
    }

    public void writeLog(boolean isSuccess, boolean isNeedPackage) {
        // The operation name separates package download from plain download, and the description
        // combines that with success or failure, giving four possible messages.
        MultiLangEnumBridge bridge = isNeedPackage ? new MultiLangEnumBridge("打包下载", "ExportFileListPlugin_1", "epm-emr-formplugin") :
                new MultiLangEnumBridge("下载", "ExportFileListPlugin_2", "epm-emr-formplugin");
        MultiLangEnumBridge opDescriotion;
        if(isSuccess) {
            opDescriotion = isNeedPackage ? new MultiLangEnumBridge("打包下载成功", "ExportFileListPlugin_3", "epm-emr-formplugin") :
                    new MultiLangEnumBridge("下载成功", "ExportFileListPlugin_4", "epm-emr-formplugin");
        } else {
            opDescriotion = isNeedPackage ? new MultiLangEnumBridge("打包下载失败", "ExportFileListPlugin_5", "epm-emr-formplugin") :
                    new MultiLangEnumBridge("下载失败", "ExportFileListPlugin_6", "epm-emr-formplugin");
        }

        OperationLogUtil.writeLog(getBizAppId(), "emr_export_file", new OperationTypeInfo(isNeedPackage ? "btn_packagedown":"btn_download", bridge),
                opDescriotion);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is downloaded on its own without packaging, and cancelling
        // the args stops the list's default hyperlink handling.
        Long id = (Long) billList.getFocusRowPkId();
        download(false, Collections.singletonList(id));

        args.setCancel(true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The task-and-source filter is added on top of whatever the base class set, and rows are
        // sorted by creation time, oldest first.
        e.getQFilters().add(getQFilter());
        e.setOrderBy("createtime asc");
    }

    protected void refreshBillList() {
        BillList billList = getBillList();
        billList.clearSelection();
        // 排序
        billList.setOrderBy("createtime asc");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(getQFilter());
        billList.setQueryFilterParameter(fp);
        if(!isInit)  //非初始化时单独刷新
            billList.refresh();
    }

    public QFilter getQFilter() {
        // A missing or non-Long task parameter gives task id 0, so the filter then matches only
        // rows whose task is 0.
        QFilter qFilter = new QFilter("task", QCP.equals, getTaskId());
        qFilter.and("filesource", QCP.equals, getExportTypeEnum().getCode());
        return qFilter;
    }

    public long getTaskId() {
        Object task = getFormCustomParam("task");
        return (task instanceof Long) ? (long) task : 0L;
    }

    public ExportTypeEnum getExportTypeEnum() {
        return ExportTaskHelper.getExportTypeEnum(getFormCustomParam("filesource"));
    }

    @Override
    protected IDataModel getModel() {
        return getView().getModel();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cleanup uses the same filter as the list, so only expired files of this task and
        // source are touched, and the tip appears only when the helper returns true.
        if(ExportTaskHelper.deleteExpireTimeFile(getQFilter())) {
            getView().showTipNotification(ResManager.loadKDString("已删除失效的文件下载链接。",
                    "ExportFileListPlugin_0", "epm-emr-formplugin"));
        }
    }

}
