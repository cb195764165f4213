/*
 * Backs a paged selection list over business-model data: columns come from the model and
 * bizModelId form parameters, and each page is queried through ModelDataHelper. The data
 * provider's getData fills placeholder rows and writes the real row maps, the page start and the
 * total count to the page cache. packageData reads them back to fill each cell. getSelectedData
 * maps the selected row keys onto the same cached page when the OK button is clicked. The cache
 * must therefore be written by getData before packageData or getSelectedData can return values.
 */
package kd.epm.emr.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.data.ModelDataHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * description:数据选择界面
 */
public class EmrModelDataSelectPlugin extends AbstractBaseListPlugin {

    /**
     * Row maps of the page last loaded by getData, indexed from listStart. When null, packageData
     * reloads it from the page cache.
     */
    private List<Map<String, Object>> dataResult;

    /**
     * Absolute index of the first row in dataResult, used to turn a row's absolute position into
     * an offset into dataResult.
     */
    private int listStart;

    public static final String LIST_DATA = "list_data";
    public static final String LIST_START = "list_start";

    /**
     * 序号的标识
     */
    private static final String list_index = "list_index";

    /**
     * 实际数据量
     */
    private static final String REAL_COUNT = "realCount";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The sequence column is added before the model columns, so it is always the first column.
        super.beforeCreateListColumns(args);
        // 序号
        args.addListColumn(BillListUtil.createDynamicTextListColumn(list_index, ResManager.loadKDString("序号", "EmrModelDataSelectPlugin_2", "epm-emr-formplugin")));
        List<IListColumn> columns = ModelDataHelper.getModelColums(getModelId(), getBizModelId());
        columns.forEach(args::addListColumn);
        // 因为维度字段维度结构发生变化，需要重置平展维度的值
        if (MapUtils.isEmpty(getBillList().getContext().getExtendedFlexDimensionsList())) {
            // Flex dimensions are derived from the model columns only when the context holds none
            // yet, so values already present are kept.
            getBillList().getContext().putExtendedFlexDimensions(BillListUtil.getExtendedFlexDimensions("flexDims", columns));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button event.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String clickKey = ((Control) evt.getSource()).getKey();
        // Selected rows are returned both as return data and to the parent view before the form
        // closes.
        if ("btnok".equalsIgnoreCase(clickKey)) {
            //确定按钮 返回选中的数据
            List<Map<String, Object>> selectedData = getSelectedData();
            this.getView().setReturnData(selectedData);
            this.getView().returnDataToParent(selectedData);
            this.getView().close();
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();
        // When this instance has no page data yet, it is restored from what getData cached.
        if (null == dataResult) {
            dataResult = getDataResult();
            listStart = getListStart();
        }
        // The row id is treated as the row's absolute position. For example, with listStart 20, id
        // 23 shows sequence "24" and reads dataResult[3].
        int index = rowData.getInt("id");
        if (list_index.equalsIgnoreCase(fieldKey)) {
            e.setFormatValue(String.valueOf(index + 1));
        }

        // Rows past the cached page keep their default value instead of failing on the index.
        if (index - listStart < dataResult.size()) {
            Map<String, Object> values = dataResult.get(index - listStart);
            // The column key is converted to the model field number, which is the key used in each
            // row map.
            Object value = values.get(ModelDataHelper.getNumberFromCrtlKey(fieldKey));
            if (null != value) {
                e.setFormatValue(value);
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        // Clearing the selection stops row keys chosen earlier from pointing at rows that have
        // been reloaded.
        BillList billList = getBillList();
        billList.clearSelection();
        e.setListDataProvider(new ListDataProvider() {
            // Holds the placeholder collection from the last getData call, so getQueryResult can
            // hand it back.
            DynamicObjectCollection result;
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                List<QFilter> qFilters = getQFilters();
                Long bizModelId = getBizModelId();
                // The start is recorded before querying so that packageData can offset into the
                // new page.
                listStart = start;
                if(IDUtils.isNotNull(bizModelId)){
                    // Turns a row offset into a 1-based page number. For example, start 40 and
                    // limit 20 give page 3, and start 0 gives page 1.
                    int page = (start == 0) ? 1 : (int) (start / limit) + 1;
                    Pair<List<Map<String, Object>>, Integer> data = ModelDataHelper.queryModelDataForPlugin(getModelId(), bizModelId, qFilters, page, limit);
                    dataResult = data.p1;
                    result = ModelDataHelper.getNullResultView(start, data.p1.size());
                    // The page is cached as JSON because a later request may use a new plugin
                    // instance, and packageData and getSelectedData read it from there.
                    getPageCache().putBigObject(LIST_DATA, SerializationUtils.toJsonString(data.p1));
                    getPageCache().putBigObject(LIST_START, String.valueOf(start));
                    getPageCache().putBigObject(REAL_COUNT, String.valueOf(data.p2));
                    return result;
                }else{
                    // With no business model, an empty page and a count of zero are cached, so
                    // every reader still finds values.
                    getPageCache().putBigObject(REAL_COUNT, "0");
                    getPageCache().putBigObject(LIST_DATA, SerializationUtils.toJsonString(new ArrayList<Map<String, Object>>(1)));
                    getPageCache().putBigObject(LIST_START, String.valueOf(start));
                    result = DataAdjustHelper.getNullResultView(start, 0);
                    return result;
                }
            }

            @Override
            public QueryResult getQueryResult() {
                QueryResult queryResult = super.getQueryResult();
                // The default result's collection is swapped for the placeholder rows built in
                // getData.
                queryResult.setCollection(result);
                return queryResult;
            }

            public int getRealCount(){
                // Reports the total that the query returned, rather than the size of the current
                // page.
                return Integer.parseInt(getPageCache().getBigObject(REAL_COUNT));
            }

        });
    }

    public List<Map<String, Object>> getSelectedData() {
        List<Map<String, Object>> results = new ArrayList<>(16);
        BillList billList = getBillList();
        AbstractGrid.GridState entryState = billList.getEntryState();
        // Absolute index of the first row on the current page. For example, page 3 with 20 rows
        // gives 40, so row key 45 selects datas[5].
        int startIndex = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
        // 1、取之前取的数据
        List<Map<String, Object>> datas = getDataResult();
        List<Integer> collect = getSelectedRows().stream().map(ListSelectedRow::getRowKey).collect(Collectors.toList());
        for (Integer rowIndex : collect) {
            int index = rowIndex - startIndex;
            // Selected keys outside the cached page are skipped.
            if(index >= 0 && index < datas.size()){
                results.add(datas.get(index));
            }
        }
        return results;
    }


    private int getListStart() {
        // Requires getData to have cached LIST_START first.
        return Integer.parseInt(getPageCache().getBigObject(LIST_START));
    }

    private List<Map<String, Object>> getDataResult() {
        String seria = getPageCache().getBigObject(LIST_DATA);
        // Returns an empty list when nothing has been cached yet.
        return StringUtils.isNotEmpty(seria) ? SerializationUtils.fromJsonString(seria, List.class) : Collections.emptyList();
    }

    private Long getBizModelId() {
        // The bizModelId form parameter, converted with LongUtil.
        return LongUtil.toLong(getFormCustomParam("bizModelId"));
    }

}
