/*
 * Drives a list form of smart-merge progress records, with a progress bar and detail labels for
 * the selected record. The list is filtered in one of two ways. If the form parameter
 * "mergeProgressId" is given, its serialized id set is used. Otherwise the model, domain, entity
 * dimension, scenario, year and period parameters are used, plus status checkboxes that are shown
 * only in this mode. The bar's progress callback reloads the first selected record, turns cached
 * finished counts into a percent and text, and fills the labels. Stopping asks for confirmation,
 * then marks running records as terminating and sets their abort flag.
 */
package kd.epm.emr.formplugin.allinone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.helper.ProgressCacheHelper;
import kd.epm.emr.business.allinone.thread.AbortThreadHelper;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;

public class MergeProgressPlugin extends AbstractEmrBaseListPlugin implements ProgresssListener, HyperLinkClickListener, SetFilterListener {
    /**
     * Written to only when building the progress display throws inside onProgress.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(MergeProgressPlugin.class);

    /**
     * Starting the bar here makes it raise the progress events that onProgress answers, so the
     * display updates without user action.
     */
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("mergeprogressbar");
        getProgressBar().start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("progrefresh", "progstop");
        getBillList().addListRowClickListener(this);
        getBillList().addHyperClickListener(this);
        getBillList().addSetFilterListener(this);
        getBillList().addCreateListDataProviderListener(args -> beforeCreateListDataProvider(args));
        getProgressBar().addProgressListener(this);
    }

    /**
     * The list is loaded and row 0 selected before the first progress event, so onProgress has a
     * record to show. The status checkboxes are hidden when an explicit id set is given, because
     * setFilter ignores them in that mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setTitle();
        refreshBillList();
        refreshPercent();
        getBillList().selectRows(0);
        getView().setVisible(getFormCustomParam("mergeProgressId") == null, new String[]{"showsuccess", "showfailed", "showstoped"});
    }

    /**
     * Stop only validates and asks for confirmation; the records are changed in confirmCallBack
     * under the "action_taskstop" id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("progrefresh".equals(key)) {
            refreshBillList();
            refreshPercent();
        } else if ("progstop".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。", "MergeProgressPlugin_1",
                        "epm-emr-formplugin", new Object[0]));
            } else {
                // Only selected rows whose stored status is "1" are kept. If none qualify, a tip
                // is shown and no confirmation appears.
                List<Long> ids = getRunRecorderIds(selectedRows);
                if (ids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择运行中状态的记录。", "MergeProgressPlugin_2",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("确定要终止运行中的智能合并进程吗?", "MergeProgressPlugin_3",
                                "epm-emr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_taskstop", this));
            }
        }
    }

    /**
     * Queries the progress entity for the selected primary keys and keeps only rows with status
     * "1". Rows not found or in another status are dropped, so the result may be shorter than the
     * selection.
     */
    protected List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        java.util.List<Object> ids = selectedRows.stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObjectCollection dos = QueryServiceHelper.query(
                "emr_mergeprogressentity",
                "id",
                new QFBuilder().add("id", "in", ids).add("status", "=", "1").toArray());
        return dos.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Any field change, including the three status checkboxes, reloads the list so that setFilter
     * rebuilds the status list from the new checkbox values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        refreshBillList();
        refreshPercent();
    }

    /**
     * Both operations act on the current selected row's primary key, read as a long.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("viewdetaillog".equals(e.getOperateKey())) {
            MergeProcessHelper.showDetailProcessLogView(this.getView(), IDUtils.toLong2(this.getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue()), ShowType.Modal);
        } else if ("viewlog".equals(e.getOperateKey())) {
            MergeProcessHelper.showErrorMessageView(this.getView(), ResManager.loadKDString("执行日志", "MergeProgressPlugin_4", "epm-emr-formplugin", new Object[0]), "emr_mergeprogressentity", "log", IDUtils.toLong2(this.getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue()));
        }
    }

    /**
     * Row 0 is reselected after every refresh because onProgress shows only the first selected
     * row.
     */
    private void refreshBillList() {
        this.getBillList().refresh();
        this.getBillList().selectRows(0);
    }

    /**
     * The explicit id-set mode adds only an id filter. The other mode filters on model, domain,
     * subject type, scenario, year, period, visible statuses and the smart task type.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String mergeProgressIdSet = (String) getFormCustomParam("mergeProgressId");
        if (mergeProgressIdSet == null) {
            QFilter filter = new QFilter("model", "=", getModelId());
            Long domainId = IDUtils.toLong2(getFormCustomParam("domain"));
            Long entityDimId = IDUtils.toLong2(getFormCustomParam("entityDim"));
            Long scenarioId = IDUtils.toLong2(getFormCustomParam("scenario"));
            Long yearId = IDUtils.toLong2(getFormCustomParam("year"));
            Long periodId = IDUtils.toLong2(getFormCustomParam("period"));
            filter.and("bizdomain", "=", domainId);
            filter.and("subjecttype", "=", entityDimId);
            filter.and("year", "=", yearId);
            filter.and("scenario", "=", scenarioId);
            filter.and("year", "=", yearId);
            filter.and("period", "=", periodId);
            // Processing and terminating records always pass; success, failed and stopped records
            // pass only when their checkbox is ticked.
            filter.and("status", "in", buildShowStatusList());
            filter.and("tasktype", "=", MergeTaskTypeEnum.SMART.getCode());
            e.getQFilters().add(filter);
        } else {
            // The parameter holds a serialized id collection, which is deserialized here into the
            // "in" list.
            QFilter filter = new QFilter("id", "in", ObjectSerialUtil.deSerializedBytes(mergeProgressIdSet));
            e.getQFilters().add(filter);
            this.getBillList().selectRows(0);
        }
    }

    /**
     * Returns the percent and the status text for the bar. Only the processing status reads live
     * counts. For example, with 8 leaves and 2 nodes, a cached (5, 1) gives 6 of 10, so 60%.
     * Success and skip give 100. Fail, terminating, stopped and any other status keep 0.
     */
    private Pair<Integer, String> refreshProcess(Long progressId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(progressId, "emr_mergeprogressentity");
        String status = obj.getString("status");
        int orgleafcount = obj.getInt("orgleafcount");
        int orgsubcount = obj.getInt("orgsubcount");
        String leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %d 家",
                "MergeProgressPlugin_5", "epm-emr-formplugin", new Object[0]), orgleafcount);
        String subText = String.format(ResManager.loadKDString("参与合并的合并节点 %d 个",
                "MergeProgressPlugin_6", "epm-emr-formplugin", new Object[0]), orgsubcount);
        int percent = 0;
        String progressStr = ResManager.loadKDString("无任务", "MergeProgressPlugin_7", "epm-emr-formplugin", new Object[0]);
        if (ProgressStatusEnum.PROCESSING.getCode().equals(status)) {
            /* 从缓存中取进度信息 */
            Pair<Integer, Integer> pair = ProgressCacheHelper.getProcess(progressId);
            int leafFinishedCount = pair.p1;
            int subFinishedCount = pair.p2;
            /* 缓存返回-1时，按全部已处理计 */
            if(pair.p1 == -1) {
                leafFinishedCount = orgleafcount;
                subFinishedCount = orgsubcount;
            }
            // 参与合并的单体组织 x 家，已处理 x 家
            leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %1$s 家，已处理 %2$s 家",
                    "MergeProgressPlugin_8", "epm-emr-formplugin",
                    new Object[0]), orgleafcount, leafFinishedCount);
            // 参与合并的合并节点 x 个，已处理 x 个
            subText = String.format(ResManager.loadKDString("参与合并的合并节点 %1$s 个，已处理 %2$s 个",
                    "MergeProgressPlugin_9", "epm-emr-formplugin", new Object[0]),
                    orgsubcount, subFinishedCount);
            int totalCount = orgleafcount + orgsubcount;
            int finishCount = leafFinishedCount + subFinishedCount;
            // With no leaves and no nodes, the percent is finishCount times 100, e.g. 0 finished
            // gives 0.
            if (totalCount != 0) {
                percent = (finishCount * 100) / totalCount;
            } else {
                percent = finishCount * 100;
            }
            // The last shown percent is kept per record in the app cache, so the bar never moves
            // backwards. For example, if the last value was 70 and the new one is 60, 70 is shown
            // and stored again.
            Integer lastPercent = AppCacheServiceHelper.get("processPercent" + progressId, Integer.class);
            if (lastPercent != null && lastPercent > percent) {
                percent = lastPercent;
            }
            AppCacheServiceHelper.put("processPercent" + progressId, percent);
            progressStr = String.format(ResManager.loadKDString("进度 %s%%", "MergeProgressPlugin_10",
                    "epm-emr-formplugin", new Object[0]), percent);
        } else if (ProgressStatusEnum.FAIL.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("合并失败", "MergeProgressPlugin_11", "epm-emr-formplugin",  new Object[0]);
        } else if (ProgressStatusEnum.SUCCESS.getCode().equals(status)
                || ProgressStatusEnum.SKIP.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("已完成", "MergeProgressPlugin_12",
                    "epm-emr-formplugin", new Object[0]);
            percent = 100;
        } else if (ProgressStatusEnum.TERMING.getCode().equals(status)) {
            progressStr = ProgressStatusEnum.TERMING.getText();
        } else if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("已终止", "MergeProgressPlugin_13",
                    "epm-emr-formplugin", new Object[0]);
        }

        // The labels are refreshed for every status, but the finished counts appear only while
        // processing.
        showProgressInfo(obj, leafText, subText);
        return Pair.onePair(percent, progressStr);
    }

    /**
     * Fills the subject name, both count texts, the start time, the end time and the elapsed time.
     * While endtime is null, the end time and elapsed time are shown empty.
     */
    private void showProgressInfo(DynamicObject obj, String leafCount, String orgsubcount) {
        Date beginTime = obj.getDate("begintime");
        Date endTime = obj.getDate("endtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Label fantiaLabel = ((Label) this.getControl("orgnameright"));
        fantiaLabel.setText(obj.getString("mergesubject.name"));
        Label leafTarget = ((Label) this.getControl("leafcount"));
        leafTarget.setText(leafCount);

        Label subTarget = ((Label) this.getControl("subcount"));
        subTarget.setText(orgsubcount);

        Label beginTimeTarget = ((Label) this.getControl("begintime"));
        beginTimeTarget.setText(String.format(ResManager.loadKDString("开始时间：%s", "MergeProgressPlugin_14",
                "epm-emr-formplugin", new Object[0]), sdf.format(beginTime)));
        String costTimeStr = "";
        String entTimeStr = "";
        if(endTime != null){
            // MergeProcessHelper formats the elapsed time between the two timestamps.
            costTimeStr = MergeProcessHelper.dealCostTime(beginTime, endTime);
            entTimeStr = sdf.format(endTime);
        }
        Label endTimeTarget = ((Label) this.getControl("endtime"));
        endTimeTarget.setText(String.format(ResManager.loadKDString("结束时间：%s", "MergeProgressPlugin_15",
                "epm-emr-formplugin", new Object[0]), entTimeStr));

        Label costTimeTarget = ((Label) this.getControl("costtime"));
        costTimeTarget.setText(String.format(ResManager.loadKDString("耗时：%s", "MergeProgressPlugin_16",
                "epm-emr-formplugin", new Object[0]), costTimeStr));
    }

    /**
     * Ignores events from any control other than progressbarap. Exceptions are logged rather than
     * raised, so one failed read does not stop later progress events.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        if ("progressbarap".equals(control.getKey())) {
            try {
                BillList billList = getView().getControl("billlistap");
                if (!billList.getSelectedRows().isEmpty()) {
                    // Only the first selected row is shown, even when several rows are selected.
                    long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
                    Pair<Integer, String> result = refreshProcess(progressId);
                    progressEvent.setProgress(result.p1);
                    progressEvent.setText(result.p2);
                }
            } catch (Exception e) {
                log.error("show process error:", e);
            }
        }
    }

    /**
     * Builds the header line from the form parameters, joining segments with " ； ". A bizModelId
     * selects the data-model name and its main dimensions; otherwise the business-model domain is
     * used. Each segment is added only when its dimension resolves.
     */
    protected void setTitle() {
        Long modelId = IDUtils.toLong2(getFormCustomParam("model"));
        long domainId = IDUtils.toLong2(getFormCustomParam("domain"));
        Long bizModelId = IDUtils.toLong2(getFormCustomParam("bizModelId"));
        Long entityDimId = IDUtils.toLong2(getFormCustomParam("entityDim"));
        Long scenarioId = IDUtils.toLong2(getFormCustomParam("scenario"));
        Long yearId = IDUtils.toLong2(getFormCustomParam("year"));
        Long periodId = IDUtils.toLong2(getFormCustomParam("period"));
        StringJoiner title2 = new StringJoiner(" ； ");
        Map<DimTypeEnum, DimensionBean> mainDims;
        if (IDUtils.isNotNull(bizModelId)) {
            BizModelBean domainDim = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            mainDims = AdjustMainDimProvider.getMainDimTypeByBizId(modelId, bizModelId);
            if (domainDim != null) {
                title2.add(String.format(ResManager.loadKDString("数据模型 ：%s", "MergeProgressPlugin_17",
                        "epm-emr-formplugin", new Object[0]), domainDim.getNameString()));
            }
        } else {
            BizModelDomainBean domainDim = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
            mainDims = AdjustMainDimProvider.getMainDimTypeByDominId(modelId, domainId);
            if (domainDim != null) {
                title2.add(String.format(ResManager.loadKDString("业务模型 ：%s", "MergeProgressPlugin_18",
                        "epm-emr-formplugin", new Object[0]), domainDim.getNameString()));
            }
        }
        DimensionBean entityDim = EpbsModelCacheHelper.get(modelId).getDimensionById(entityDimId);
        if (entityDim != null) {
            title2.add(String.format(ResManager.loadKDString("合并主体 ：%s", "MergeProgressPlugin_19",
                    "epm-emr-formplugin", new Object[0]), entityDim.getNameString()));
        }
        DimensionBean scene = mainDims.get(DimTypeEnum.Scenario);
        // Unlike year and period, the scenario segment also needs a non-null scenarioId.
        if (scene != null && IDUtils.isNotNull(scenarioId)) {
            MemberBean sceneMemberBean = EpbsThreadCache.findMemberBeanById(modelId, scene.getNumber(), scenarioId);
            // A member that cannot be found is written as the literal text "null" rather than
            // dropping the segment.
            title2.add(String.format("%1$s ：%2$s", scene.getNameString(), sceneMemberBean == null ? "null" : sceneMemberBean.getNumber()));
        }
        DimensionBean year = mainDims.get(DimTypeEnum.Year);
        if (year != null) {
            MemberBean yearMemberBean = EpbsThreadCache.findMemberBeanById(modelId, year.getNumber(), yearId);
            title2.add(String.format("%1$s ：%2$s", year.getNameString(), yearMemberBean == null ? "null" : yearMemberBean.getNumber()));
        }
        DimensionBean period = mainDims.get(DimTypeEnum.Period);
        if (period != null) {
            MemberBean periodMemberBean = EpbsThreadCache.findMemberBeanById(modelId, period.getNumber(), periodId);
            title2.add(String.format("%1$s ：%2$s", period.getNameString(), periodMemberBean == null ? "null" : periodMemberBean.getNumber()));
        }
        ((Label) this.getControl("labelap")).setText(title2.toString());
    }

    /**
     * Joins its three arguments as number(name)|value; for example "a", "b", "c" gives "a(b)|c".
     */
    public static String packChildTitle(String fieldNumber, String realFieldName, String fieldValue) {
        return String.format("%s(%s)|%s", fieldNumber, realFieldName, fieldValue);
    }

    private List<String> buildShowStatusList() {
        List<String> showstatus = new ArrayList<>();
        showstatus.add(ProgressStatusEnum.PROCESSING.getCode());
        showstatus.add(ProgressStatusEnum.TERMING.getCode());
        if ((Boolean) this.getModel().getValue("showsuccess")) {
            showstatus.add(ProgressStatusEnum.SUCCESS.getCode());
        }
        if ((Boolean) this.getModel().getValue("showfailed")) {
            showstatus.add(ProgressStatusEnum.FAIL.getCode());
        }
        if ((Boolean) this.getModel().getValue("showstoped")) {
            showstatus.add(ProgressStatusEnum.TERMINATION.getCode());
        }
        return showstatus;
    }

    /**
     * The running ids are queried again at confirmation time, so records that left status "1"
     * while the dialog was open are not marked. The status is set to terminating before the abort
     * flag, and the list is refreshed even when nothing qualified.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
            List<Long> ids = getRunRecorderIds(selectedRows);
            if (!ids.isEmpty()) {
                MergeProcessHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
            }
            refreshBillList();
        }
    }

    /**
     * For the "runlog" field, opens the detail-log list in a new main tab, filtered to rows whose
     * "task" equals the selected record's primary key. Nothing happens when no row is current.
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent e) {
        String key = e.getFieldName();
        if ("runlog".equals(key)) {
            ListSelectedRow row = getBillList().getCurrentSelectedRowInfo();
            if (row != null) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("emr_mergedetaillog");
                listShowParameter.setBillFormId("emr_mergedetaillog");
                //设置界面以标签方式打开
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, this.getView(), this.getBizAppId());
                listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("task", "=", row.getPrimaryKeyValue())), null));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    private void refreshPercent() {
        this.getProgressBar().getPercent();
    }

    public ProgressBar getProgressBar() {
        return this.getControl("progressbarap");
    }

    @Override
    public BillList getBillList() {
        return this.getControl("billlistap");
    }

    /**
     * Read from the "model" form parameter; setFilter uses it as the model filter.
     */
    @Override
    public long getModelId() {
        return IDUtils.toLong2(getFormCustomParam("model"));
    }
}
