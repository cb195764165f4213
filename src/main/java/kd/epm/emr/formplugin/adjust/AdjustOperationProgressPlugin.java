/*
 * Shows the progress of adjustment operations as a bill list of operation log records, with a
 * progress bar and labels describing one record. afterCreateNewData copies model, bizmodel,
 * scenario, year, period and operation type from the show parameters into the model, then
 * refreshes the list. setFilter builds the query from those fields and the showsuccess/showfailed
 * checkboxes, and any property change reloads the list. The progress bar, started in
 * registerListener, calls onProgress, which uses refreshProcess to read the selected or first
 * row's log from cache. refreshProcess computes a percentage, fills the count and time labels, and
 * for back operations writes one log entry per final status. The page cache holds the model id and
 * the flags that stop those entries from repeating.
 */
package kd.epm.emr.formplugin.adjust;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustOperationStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.util.AdjustLogOperationUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.IDUtils;

public class AdjustOperationProgressPlugin extends AbstractEmrBaseListPlugin implements ProgresssListener, HyperLinkClickListener {

    /**
     * onProgress compares this key so that it handles only events from this bar.
     */
    private static final String PROGRESS_BAR_AP = "progressbarap";

    private static final Log log = LogFactory.getLog(AdjustOperationProgressPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl("billlistap");
        // The data provider, row-click, hyperlink and filter listeners all attach to "billlistap",
        // so the custom provider and filter apply to every load of that list.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        // Starting the bar here drives the onProgress callbacks for the life of the form.
        progressBar.start();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        // Stores the model id as text under KEY_MODEL_ID in the page cache.
        this.getPageCache().put("KEY_MODEL_ID", Long.toString(this.getModelId()));
        this.getModel().setValue("bizmodel", this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        this.getModel().setValue("scenario", this.getView().getFormShowParameter().getCustomParam("scenario"));
        this.getModel().setValue("year", this.getView().getFormShowParameter().getCustomParam("year"));
        this.getModel().setValue("period", this.getView().getFormShowParameter().getCustomParam("period"));
        this.getModel().setValue("operationtype", this.getView().getFormShowParameter().getCustomParam("operationtype"));
        // The refresh runs after all context fields are set, because setFilter reads them.
        this.refreshBillList();
        this.refreshPercent();
        this.refreshOperationtype();
        BillList billList = (BillList) this.getControl("billlistap");
        // Preselects the first row so the progress panel has a record to describe.
        billList.selectRows(0);


    }

    /**
     * Replaces the operation type combo items with one entry per AdjustOperationTypeEnum value.
     * Each label is the enum's multilingual name and each value is its integer code as text.
     */
    private void refreshOperationtype() {
        // 更新操作类型可选项
        ((ComboEdit) this.getControl("operationtype")).setComboItems(Arrays.stream(AdjustOperationTypeEnum.values())
                .map(combo -> {
                    return new ComboItem(new LocaleString(combo.getNameBridge().loadKDString()), Integer.toString(combo.getValue()));
                }).collect(Collectors.toList()));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The scenario field is visible only when the business model's main dimensions include
        // Scenario; the model and bizmodel parameters are cast to Long here.
        Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getBizModelBean((Long) getFormCustomParam("model"), (Long) getFormCustomParam("bizmodel")).getMainDimType2IdMap();
        this.getView().setVisible(mainDimTypeMap.containsKey(DimTypeEnum.Scenario), "scenario");
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // 获得点击的字段的标识
        String key = e.getFieldName();
        // Only the failedlog column opens the detail log, keyed by the current row's primary key;
        // nothing opens when no row is selected.
        if ("failedlog".equals(key)) {
            ListSelectedRow row = ((BillList) getView().getControl("billlistap")).getCurrentSelectedRowInfo();
            if (row != null) {
                AdjustLogOperationUtil.showDetailLogForm(getView(), IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            refreshBillList();
            refreshPercent();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change, including the status checkboxes and the context fields, reruns the
        // filtered query.
        refreshBillList();
        refreshPercent();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) getView().getControl("billlistap");
        if (!billList.getSelectedRows().isEmpty()) {
            ((ProgressBar) this.getControl("progressbarap")).getPercent();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider to adjust each loaded page. Each row's status code is trimmed
        // of surrounding blanks, and the failedlog column gets fixed "click to view details" link
        // text. Checking row 0 skips pages that are empty or whose rows have no status property.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int rowCount) {
                DynamicObjectCollection rows = super.getData(startRow, rowCount);
                if (!rows.isEmpty() && rows.get(0).getDataEntityType().getProperties().containsKey("status")) {
                    for (DynamicObject row : rows) {
                        // Trimmed status text keeps the status column consistent with
                        // refreshProcess, which also trims status before use.
                        row.set("status", row.getString("status").trim());
                        row.set("failedlog", ResManager.loadKDString("点击查看详情", "AdjustOperationProgressPlugin_1", "epm-emr-formplugin", new Object[0]));
                    }
                }
                return rows;
            }
        });
    }

    /**
     * Runs on each progress tick; any exception is logged and swallowed, so a failed refresh
     * leaves the bar unchanged instead of breaking the form.
     */
    public void onProgress(ProgressEvent event) {
        String controlKey = ((Control) event.getSource()).getKey();
        if (PROGRESS_BAR_AP.equals(controlKey)) {
            try {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                if (billList.getCurrentListAllRowCollection() != null && !billList.getCurrentListAllRowCollection().isEmpty()) {
                    // 若没点击行，默认显示第一行
                    ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo() != null ? billList.getCurrentSelectedRowInfo() : billList.getCurrentListAllRowCollection().get(0);
                    Pair<Integer, String> result = this.refreshProcess(selectedRow.getPrimaryKeyValue());
                    // The bar receives the percent and text such as "status text : 50%".
                    event.setProgress(result.getKey());
                    event.setText(result.getValue());
                }
            } catch (Exception ex) {
                log.error("onProgress ex :", ex);
            }
        }
    }

    private void refreshPercent() {
        ((ProgressBar) this.getControl("progressbarap")).getPercent();
    }

    private void refreshBillList() {
        BillList billList = (BillList) this.getControl("billlistap");
        // 刷新
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The constant condition 1 = 1 gives a base that the and-conditions chain onto.
        QFilter filter = new QFilter("1", "=", 1);
        // Reference fields compare by id through getDyId, so an empty field filters on 0.
        filter.and("model", "=", getDyId("model"));
        filter.and("bizmodel", "=", getDyId("bizmodel"));
        filter.and("scenario", "=", getDyId("scenario"));
        filter.and("year", "=", getDyId("year"));
        filter.and("period", "=", getDyId("period"));
        filter.and("operationtype", "=", this.getModel().getValue("operationtype"));
        // Unchecked showsuccess excludes records with the success code, and unchecked showfailed
        // excludes those with the error code. Each code is compared as the enum's integer rendered
        // as text, and a checked box leaves those records in and reselects the first row.
        if ((Boolean) this.getModel().getValue("showsuccess")) {
            this.getBillList().selectRows(0);
        } else {
            filter.and("status", "!=",
                    Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
        }
        if ((Boolean) this.getModel().getValue("showfailed")) {
            this.getBillList().selectRows(0);
        } else {
            filter.and("status", "!=",
                    Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
        }

        e.getQFilters().add(filter);
    }


    /**
     * Percent is processed entries, success plus error, times 100 divided by the total with
     * integer division. For example, 3 successes and 1 error out of 8 give 400/8 = 50; a zero
     * total gives 0.
     */
    private Pair<Integer, String> refreshProcess(Object progressId) {
        DynamicObject record = AdjustLogOperationUtil.getAdjLogFromCache((Long) progressId);
        int successCount = record.getInt("successcount");
        int errorCount = record.getInt("errorcount");
        int count = record.getInt("count");
        // Status is trimmed before parsing; a non-numeric value throws, which onProgress catches.
        int status = Integer.parseInt(record.getString("status").trim());
        int percent = count == 0 ? 0 : ((errorCount + successCount) * 100) / count;

        AdjustOperationStatusEnum statusEnum = AdjustOperationStatusEnum.getStatusByIndex(status);

        // Final statuses keep the computed percent, except that a zero total becomes 100. Any
        // other status is capped at 99, so 8 of 8 processed but still running shows 99.
        switch (statusEnum) {
            case SUCCESSSTATUS:
            case ERRORSTATUS:
            case COMPLETEDSTATUS:
                percent = count == 0 ? 100 : percent;
                break;
            default:
                percent = Math.min(99, percent);
                break;
        }

        AdjustOperationTypeEnum operType = AdjustOperationTypeEnum.getEnumByValue(record.getInt("operationtype"));
        Pair<Integer, String> result = new Pair<>(percent, statusEnum.getText() + " : " + percent + "%");


        ((Label) this.getControl("count")).setText(String.format(ResManager.loadKDString("总分录数：%s", "AdjustOperationProgressPlugin_8", "epm-emr-formplugin", new Object[0]), count));
        ((Label) this.getControl("successcount")).setText(String.format(ResManager.loadKDString("成功分录数：%s", "AdjustOperationProgressPlugin_9", "epm-emr-formplugin", new Object[0]), successCount));
        ((Label) this.getControl("errorcount")).setText(String.format(ResManager.loadKDString("失败分录数：%s", "AdjustOperationProgressPlugin_10", "epm-emr-formplugin", new Object[0]), errorCount));
        Date beginTime = record.getDate("begintime");
        Date endTime = record.getDate("endtime");
        this.dealCostTime(beginTime, endTime);
        // The cache key joins record id and status, so a back operation writes at most one log
        // entry per status on this page.
        String backLogKey = "backlog_" + progressId + "_" + status;
        if (AdjustOperationTypeEnum.BACKOPERATION == operType && this.getPageCache().get(backLogKey) == null) {
            IOperationTypeInfo<MultiLangEnumBridge> opName = new OperationTypeInfo("back", new MultiLangEnumBridge("打回", "AdjustOperationProgressPlugin_11", "epm-emr-formplugin"));
            // Status 3 writes the failure message and status 5 the success message. Other statuses
            // write nothing and leave the key unset, so later ticks check again.
            if (status == 3) {
                this.writeLog(opName, new MultiLangEnumBridge("打回失败", "AdjustOperationProgressPlugin_12", "epm-emr-formplugin"));
                this.getPageCache().put(backLogKey, "1");
            }
            if (status == 5) {
                this.writeLog(opName, new MultiLangEnumBridge("打回成功", "AdjustOperationProgressPlugin_13", "epm-emr-formplugin"));
                this.getPageCache().put(backLogKey, "1");
            }
        }

        return result;
    }

    /**
     * Elapsed time is whole seconds split into hours, minutes and seconds, so 3725 s gives 1 h, 2
     * min, 5 s. Hours and minutes are appended only when nonzero, and seconds always are. Without
     * an end time, only the begin time is filled and the end and cost labels stay empty; beginTime
     * is formatted before that check.
     */
    private void dealCostTime(Date beginTime, Date endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String costTimeStr = "";
        String endTimeStr = "";
        String beginTimeStr = sdf.format(beginTime);
        if (endTime != null) {
            beginTimeStr = sdf.format(beginTime);
            endTimeStr = sdf.format(endTime);
            long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
            long hours = costTalTime / 3600;
            long min = (costTalTime - (hours * 3600)) / 60;
            long second = costTalTime - (hours * 3600) - (min * 60);
            if (hours > 0) {
                String sceStr = ResManager.loadKDString("小时、", "AdjustOperationProgressPlugin_2", "epm-emr-formplugin", new Object[0]);
                costTimeStr += hours + sceStr;
            }
            if (min > 0) {
                String sceStr = ResManager.loadKDString("分钟、", "AdjustOperationProgressPlugin_3", "epm-emr-formplugin", new Object[0]);
                costTimeStr += min + sceStr;
            }
            String sceStr = ResManager.loadKDString("秒", "AdjustOperationProgressPlugin_4", "epm-emr-formplugin", new Object[0]);
            costTimeStr += second + sceStr;
        }
        ((Label) this.getControl("begintime")).setText(String.format(ResManager.loadKDString("开始时间：%s", "AdjustOperationProgressPlugin_5", "epm-emr-formplugin", new Object[0]), beginTimeStr));
        ((Label) this.getControl("endtime")).setText(String.format(ResManager.loadKDString("结束时间：%s", "AdjustOperationProgressPlugin_6", "epm-emr-formplugin", new Object[0]), endTimeStr));
        ((Label) this.getControl("costtime")).setText(String.format(ResManager.loadKDString("耗时：%s", "AdjustOperationProgressPlugin_7", "epm-emr-formplugin", new Object[0]), costTimeStr));

    }

    /**
     * Returns the id of the DynamicObject held by a reference field, or 0 when the field is empty
     * or holds another type.
     */
    public Long getDyId(String controlKey) {
        Object value = this.getModel().getValue(controlKey);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return 0L;
    }

}
