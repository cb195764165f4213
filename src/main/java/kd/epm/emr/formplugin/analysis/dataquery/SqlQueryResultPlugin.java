/*
 * Shows the result of a data query as a paged list and handles exporting it. When the form opens,
 * afterCreateNewData reads the query parameters passed into the form. It caches the model id and
 * then sends the query either to the OLAP helpers or to the relation helpers for page 1. The
 * list's columns come from a column list held in the page cache. The list's data provider returns
 * placeholder rows for each page and queries again only when the page number or page size changes.
 * packageData then fills each cell from the cached AnalysisDataResult. closedCallBack reads what
 * an export task returned and starts the file downloads.
 */
package kd.epm.emr.formplugin.analysis.dataquery;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.base.EmrDataQueryConstant;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfoEx;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.common.analysis.AnalysisQueryTypeEnum;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.formplugin.analysis.dataquery.query.ToolAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.result.DataQueryMutilAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.result.DataQueryRelationAreaHelper;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * The instance fields act as in-memory copies of page-cache entries. The getters reload a field
 * from the page cache whenever it is null or empty, so values survive as long as the page cache
 * keeps them.
 */
public class SqlQueryResultPlugin extends AbstractBaseListPlugin implements DynamicPage, InetConsumerService, EmrDataQueryConstant {

    private static final Log log = LogFactory.getLog(SqlQueryResultPlugin.class);

    public static final String KEY_ENTRYENTITY = "entryentity";
    protected static final String ADVCONTOOLBARAP = "advcontoolbarap";
    protected static final String BTN_EXPORT = "btn_export";
    /**
     * Field key of the sequence-number column. beforeCreateListColumns adds this column, and
     * packageData fills it with a 1-based row number.
     */
    private static final String LIST_INDEX = "list_index";

    /**
     * Built lazily by getColumnExList. Unlike most state here, it is never written to the page
     * cache.
     */
    protected List<DataQueryColumnInfoEx> columnInfoExes = null;
    /**
     * Each column is stored under both its lower-cased number and its number as written, so a
     * lookup by field key matches either form.
     */
    protected Map<String, DataQueryColumnInfoEx> columnInfoMap = null;
    /**
     * In-memory copy of the "curdataresult" page-cache entry. It holds the rows of the page
     * currently shown, together with its page info.
     */
    protected AnalysisDataResult curDataResult = null;

    protected String modelType = "";
    /**
     * Starts non-empty, so getDisplayStyle reads the cache only after setDisplayStyle has been
     * given an empty value.
     */
    protected String displayStyle = FloatMemberDisplayEnum.NAMEANDNUMBER.getNumber() ;

    @Override
    public long getModelId() {
        // Returns 0 when no model id has been cached yet, for example before afterCreateNewData
        // has saved one.
        String modelStr = this.getPageCache().get("QueryResultModelId");
        if (StringUtils.isNotEmpty(modelStr)) {
            return LongUtil.toLong(modelStr);
        }
        return 0;
    }

    protected void saveModelId(long modelId) {
        this.getPageCache().put("QueryResultModelId", String.valueOf(modelId));
    }

    protected void setModelType(String modelType) {
        this.modelType = modelType;
        // Written to the page cache as well, so getModelType can recover the value when the field
        // is empty.
        this.getPageCache().put("modeltype", modelType);
    }

    protected String getModelType() {
        // The cache is read only while the field is empty. A non-empty field always wins over the
        // cached value.
        if (StringUtils.isEmpty(modelType)) {
            modelType = this.getPageCache().get("modeltype");
        }
        return modelType;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
        this.getPageCache().put("displaystyle", displayStyle);
    }

    protected String getDisplayStyle() {
        if (StringUtils.isEmpty(displayStyle)) {
            displayStyle = this.getPageCache().get("displaystyle");
        }
        return displayStyle;
    }

    public List<DataQueryColumnInfoEx> getColumnExList(){
        if(columnInfoExes == null){
            //不缓存！
            EmrDataQueryParams query = this.getDataQueryParams();
            // Uses the model and business-model ids from the form input, together with the column
            // list stored in the page cache.
            columnInfoExes = DataQueryHelper.getDataColumnExList(query.getModelId(),query.getBizModelId(),this.getColumnList());
        }
        return columnInfoExes;
    }

    protected Map<String, DataQueryColumnInfoEx> getColumnInfoMap() {
        // Rebuilt whenever the map is null or empty. It stays null if the column list is empty, so
        // callers must handle a null map.
        if (MapUtils.isEmpty(columnInfoMap)) {
            List<DataQueryColumnInfoEx> colInfoExes = this.getColumnExList();
            if (CollectionUtils.isNotEmpty(colInfoExes)) {
                Map<String, DataQueryColumnInfoEx> map = new HashMap<>(colInfoExes.size());
                for (DataQueryColumnInfoEx ex : colInfoExes) {
                    // Entries without column info are skipped, so such columns fall back to their
                    // raw field key in packageData.
                    if (ex != null && ex.getColumn() != null) {
                        DataQueryColumnInfo info = ex.getColumn();
                        map.put(info.getNumber().toLowerCase(), ex);
                        map.put(info.getNumber(), ex);
                    }
                }
                this.columnInfoMap = map;
            }
        }
        return columnInfoMap;
    }

    public boolean needCache() {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        // Every cell the list formats passes through packageData, which replaces the placeholder
        // values with query data.
        this.getBillList().addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setPage(this.getView(), new Page());

        EmrDataQueryParams query = this.getDataQueryParams();
        if (query == null) {
            return;
        }
        // Saved before the query runs, so getModelId already returns this id while the refresh
        // helpers and the data provider are working.
        this.saveModelId(query.getModelId());
        try {
            long beginTime = System.currentTimeMillis();
            log.info("emr SqlQueryResultPlugin query begin:" + beginTime);
            // The kind of parameter object returned decides the path. Any other type runs no
            // query, but the timing log and the metrics are still recorded.
            IParamInfo input = DataQueryHelper.getParams(query);
            if(input instanceof OlapDataQueryParams){
                // The model type is stored before the refresh, because the data provider later
                // uses it to pick the helper it queries again with.
                setModelType(AnalysisQueryTypeEnum.OlapData.getIndex());
                DataQueryMutilAreaHelper.refresh(this,(OlapDataQueryParams)input,this.getPageInfo(1));
            }else if(input instanceof RelationDataQueryParams){
                setModelType(AnalysisQueryTypeEnum.ExtData.getIndex());
                DataQueryRelationAreaHelper.refresh(this,(RelationDataQueryParams)input,this.getPageInfo(1));
            }
            log.info("emr SqlQueryResultPlugin query end cost:" + (System.currentTimeMillis() -beginTime));
            // Reports the elapsed milliseconds, labelled with the model ids and the query
            // parameters as text.
            EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_DATA_QUERY,
                    MetricsLabelBuilder.create().modelId(query.getModelId()).bizModelId(query.getBizModelId())
                            .addLabel("queryParam",query.toString()
                            ), System.currentTimeMillis() -beginTime);
        } catch (KDException kdException) {
            // Rethrows the failure as a business exception with the same message.
            throw new KDBizException(kdException.getMessage());
        }
    }

    protected EmrDataQueryParams getDataQueryParams() {
        // Returns null after showing a "please query first" tip when the form was opened without
        // query parameters.
        EmrDataQueryParams queryParams = (EmrDataQueryParams) FormHelper.getFormInputParam(this.getView(), EmrDataQueryParams.class,
                false);
        if (queryParams == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先查询。","EmrModelDataQueryAnalysisPlugin_1", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        return queryParams;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Only the export button is handled here. Other items are ignored.
        switch (itemKey) {
            case BTN_EXPORT:
                this.handleExportData();
                break;
        }
    }

    public void setColumnList(List<DataQueryColumnInfo> columnList) {
        String controlKey = "mutil_columnList";
        // A null or empty list removes the cache entry, so getColumnList then returns a new empty
        // list instead of stale columns.
        if (columnList == null || columnList.size() == 0) {
            this.getPageCache().remove(controlKey);
            return;
        }
        this.getPageCache().put(controlKey, toByteSerialized(columnList));
    }

    public List<DataQueryColumnInfo> getColumnList() {
        String controlKey = "mutil_columnList";
        String data = this.getPageCache().get(controlKey);
        if(kd.bos.util.StringUtils.isEmpty(data)){
          return new ArrayList<>(1);
        }
		// Unchecked cast of the deserialized page-cache value. It relies on setColumnList having
		// stored a List<DataQueryColumnInfo>.
		return (List<DataQueryColumnInfo>) deSerializedBytes(data);
    }

    protected IDataModel getModelEx() {
        return this.getModel();
    }

    protected AnalysisPageInfo getPageInfo(int currPage) {
        AnalysisPageInfo pageInfo = null;
        // Page numbers are 1-based, so 0 or a negative value becomes page 1.
        if (currPage < 1) {
            currPage = 1;
        }
        BillList billList = this.getBillList();
        // Returns null when there is no bill list. Otherwise the page size follows the list's rows
        // per page, and the page id is used as pkId.
        if (billList != null) {
            pageInfo = new AnalysisPageInfo();
            pageInfo.setPkId(this.getView().getPageId());
            pageInfo.setCurrPage(currPage);
            pageInfo.setPageSize(billList.getPageRow());
        }
        return pageInfo;
    }

    public AnalysisDataResult getCurDataResult() {
        if(null == curDataResult){
            String data = this.getPageCache().get("curdataresult");
            if(StringUtils.isNotEmpty(data)){
		       // Deserialized once and then kept in the field. The result stays null if nothing
		       // was ever stored.
		       curDataResult = (AnalysisDataResult)deSerializedBytes(data);
            }
        }
        return curDataResult;
    }

    public void setCurDataResult(AnalysisDataResult curDataResult) {
        this.curDataResult = curDataResult;
        // Both the field and the page cache are updated, so the data provider and packageData see
        // the same result.
        this.getPageCache().put("curdataresult",toByteSerialized(curDataResult));
    }

    public void handleExportData() {
        // OLAP parameters are checked first and relation parameters second. If neither is present,
        // nothing is exported.
        if (DataQueryMutilAreaHelper.getDataQueryParams(this) != null) {
            DataQueryMutilAreaHelper.exportExcel(this);
        } else if (DataQueryRelationAreaHelper.getDataQueryParams(this) != null) {
            DataQueryRelationAreaHelper.exportExcel(this);
        }
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        String eventName = context.getOpKey();
        // Both export operation keys lead to the same handleExportData, which picks the path by
        // itself. Other keys do nothing, and a new empty result is returned either way.
        if ("exportOlapData".equals(eventName)) {
            this.handleExportData();
        } else if ("exportExtData".equals(eventName)) {
            this.handleExportData();
        }
        return new EpbsOperationResult();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the "export_data" callback is handled, and only when it returned data.
        if ("export_data".equals(actionId)&&event.getReturnData() != null) {
            try {
                Map<String, Object> dowanDataMap = (Map<String, Object>) event.getReturnData();
                // Unwraps "taskinfo", parses its text as JSON, and takes the "data" object. If any
                // step yields null, the Optional is empty.
                Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap)
                        .map(e -> dowanDataMap.get("taskinfo"))
                        .map(e -> (JSONObject) JSONUtils.parse(e.toString(),JSONObject.class))
                        .map(e -> e.getJSONObject("data"));

                // A missing data object or a missing "success" flag counts as failure.
                Boolean successValue = (Boolean) dataObject.map(jsonObj -> jsonObj.getBoolean("success")).orElse(false);
                if(successValue){
                    List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class))
                            .orElse(Collections.emptyList());
                    String overMaxDataTip = dataObject.map(e -> e.getString("overMaxDataTip")).orElse(null);
                    if (CollectionUtils.isNotEmpty(urls)) {
                        // Each URL becomes a separate download action on the client.
                        for(String url : urls){
                            this.getClientViewProxy().addAction("download", url);
                        }
                        // The export log is written only when at least one file URL came back. The
                        // over-limit tip is shown after the downloads start.
                        this.writeLog((IOperationTypeInfo) OperationTypeEnum.EXPORT, new MultiLangEnumBridge("数据查询导出成功。",
                                "SqlQueryResultPlugin_7", "epm-emr-formplugin"));
                        if (StringUtils.isNotBlank(overMaxDataTip)) {
                            this.getView().showTipNotification(overMaxDataTip);
                        }
                    }else{
                        // A success without URLs means either the user stopped the export
                        // ("isStop") or there was no data. A missing flag counts as "no data".
                        Boolean isStop = dataObject.map(e -> e.getBoolean("isStop")).orElse(false);
                        if(isStop){
                            this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。"
                                    ,"SqlQueryResultPlugin_8", "epm-emr-formplugin", new Object[0]));
                        }else{
                            //无数据
                            this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。"
                                    ,"SqlQueryResultPlugin_9", "epm-emr-formplugin", new Object[0]));
                        }
                    }
                }else{
                    // On failure, a tip is shown only when the task sent a non-empty error
                    // message.
                    String errorMsg = dataObject.map(jsonObj -> jsonObj.getString("errMessage")).orElse("");
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        this.getView().showTipNotification(errorMsg);
                    }
                }
            }catch (KDBizException kdBizException){
                this.getView().showTipNotification(kdBizException.getMessage());
            }catch (Throwable e) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据导出异常，请联系运维人员处理。","SqlQueryResultPlugin_11", "epm-emr-formplugin", new Object[0]));
                log.error("EMR SqlQueryResultPlugin closedCallBack error：",e);
            }
        }
    }

    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The page id used to close the query is taken from getPageInfo. When there is no bill
        // list, nothing is closed.
        AnalysisPageInfo pageInfo = getPageInfo(1);
        if (pageInfo != null) {
            try {
               // Closes the query under the key "emr_dataquery_" plus the page id. A failure is
               // only logged, so the page still releases.
               EmrModelQueryServiceHelper.close("emr_dataquery_" + pageInfo.getPkId());
            } catch (Exception ex) {
                log.error("EMR SqlQueryResultPlugin EmrModelQueryServiceHelper.close error：", ex);
            }
        }
    }

    public void refreshBillList() {
        BillList billList = getBillList();
        // The selection is cleared before the refresh, so no selected rows carry over into the new
        // data.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> argCols = args.getListColumns();
        if (CollectionUtils.isNotEmpty(argCols)) {
            for (IListColumn col : argCols) {
                // Every predefined column is hidden. The list then shows only the sequence column
                // followed by the query columns from the cached column list.
                col.setVisible(0);
            }
        }
        args.addListColumn(BillListUtil.createDynamicTextListColumn(LIST_INDEX,ResManager.loadKDString("序号","SqlQueryResultPlugin_13", "epm-emr-formplugin", new Object[0])));
        List<IListColumn> columns = ToolAreaHelper.createTraceListColumn(this.getColumnList());
        if(CollectionUtils.isNotEmpty(columns)){
            columns.forEach((c)->{
                args.addListColumn(c);
            });
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillList billList = this.getBillList();
        billList.clearSelection();
        // The provider queries no rows itself. It reuses the cached result or queries again, and
        // returns only placeholder rows that packageData fills in.
        args.setListDataProvider(new ListDataProvider() {

            // Shared between getData and getQueryResult, so getQueryResult returns whatever the
            // last getData call built.
            DynamicObjectCollection result;

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Defaults to an empty view when there is no cached result or the model type is
                // unknown.
                result = ToolAreaHelper.getNullResultView(start, 0);
                AnalysisDataResult currData = null;
                AnalysisDataResult dataRes = getCurDataResult();
                if (dataRes != null) {
                    int page = 1;
                    if (start == 0) {
                        page = 1;
                    } else {
                        // Converts the offset into a 1-based page. For example, start 40 with
                        // limit 20 gives page 3.
                        page = start / limit + 1;
                    }
                    // Uses the cached result's own page info when it has one, so that object is
                    // changed in place below before the new query.
                    AnalysisPageInfo pageInfo = (dataRes.getPageInfo() != null ? dataRes.getPageInfo() : getPageInfo(page));
                    // The cached result is reused without a query when it already holds the
                    // requested page at the same page size.
                    if (pageInfo.getCurrPage() == page && pageInfo.getPageSize() == limit) {
                        currData = dataRes;
                    } else {
                        pageInfo.setCurrPage(page);
                        pageInfo.setPageSize(limit);
                        // Only the OLAP path also applies the money-format display change. The
                        // relation path converts the display text alone.
                        if (AnalysisQueryTypeEnum.OlapData.getIndex().equals(getModelType())) {
                            OlapDataQueryParams multiParam = DataQueryMutilAreaHelper.getDataQueryParams((SqlQueryResultPlugin) getPlugin());
                            currData = DataQueryMutilHelper.query(multiParam, pageInfo);
                            DataQueryResultHelper.changeDisplayText(getModelId(),multiParam.getQuery().getBizModelId(),currData,getColumnList().stream().map(e -> e.getNumber()).collect(Collectors.toList()), multiParam.getQuery().getDisplayStyle());
                            DataQueryResultHelper.changeDisplayTextByFmoney(currData);
                            // The new page is cached so packageData formats cells from the same
                            // rows the provider counted.
                            setCurDataResult(currData);
                        } else if (AnalysisQueryTypeEnum.ExtData.getIndex().equals(getModelType())) {
                            RelationDataQueryParams multiParam = DataQueryRelationAreaHelper.getDataQueryParams((SqlQueryResultPlugin) getPlugin());
                            currData = DataQueryRelationHelper.query(multiParam, pageInfo);
                            DataQueryResultHelper.changeDisplayText(getModelId(),multiParam.getQuery().getBizModelId(),currData,getColumnList().stream().map(e -> e.getNumber()).collect(Collectors.toList()), multiParam.getQuery().getDisplayStyle());
                            setCurDataResult(currData);
                        }
                    }
                }
                if (currData != null) {
                    // One placeholder row is built per result row, based on start, so each row's
                    // "id" matches its absolute position that packageData relies on.
                    result = ToolAreaHelper.getNullResultView(start, currData.getRows().size());
                }
                return result;
            }

            @Override
            public QueryResult getQueryResult() {
                QueryResult queryResult = super.getQueryResult();
                queryResult.setCollection(result);
                return queryResult;
            }

            // The total is taken from the cached page info, so paging can show the full count
            // while only one page is loaded. It is 0 without a result.
            public int getRealCount() {
                AnalysisDataResult data = getCurDataResult();
                if (data != null && data.getPageInfo() != null) {
                    return data.getPageInfo().getTotal();
                }
                return 0;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc)e.getSource();
        String fieldKey = column.getFieldKey();
        // The lookup is null for the sequence column and for unknown keys. Those cells then use
        // the raw field key as the value name.
        DataQueryColumnInfoEx realFieldInfo = this.getColumnInfoMap().get(fieldKey);
        AnalysisDataResult data = this.getCurDataResult();
        // Returns before any formatting when no page is cached, so even the sequence column stays
        // blank.
        if(data == null || CollectionUtils.isEmpty(data.getRows()) || data.getPageInfo() == null ){
            return;
        }
        List<AnalysisDataResultRow> rows = data.getRows();
        // "id" is the absolute row index. The sequence number shown is that index plus one, for
        // example "46" for id 45.
        int index = rowData.getInt("id");
        if(LIST_INDEX.equalsIgnoreCase(fieldKey)){
            e.setFormatValue(String.valueOf(index +1));
        }
        // Converts the absolute index into an offset within the cached page. With page size 20 on
        // page 3, start is 40, so id 45 reads row 5.
        int start = data.getPageInfo().getPageSize() *(data.getPageInfo().getCurrPage()-1);
        int currIndex = index- start;
        // Rows past the end of the cached page are left with their default value.
        if(currIndex< data.getRows().size()){
            AnalysisDataResultRow row = rows.get(currIndex);
            Object value = row.getValue(realFieldInfo != null && realFieldInfo.getColumn() !=null ? realFieldInfo.getColumn().getNumber():fieldKey);
            // A null value leaves the cell's default format unchanged.
            if(null != value){
                e.setFormatValue(value);
            }
        }
    }

}
