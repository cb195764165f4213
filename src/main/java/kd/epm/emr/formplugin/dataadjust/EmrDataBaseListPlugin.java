/*
 * Drives a list page where a business-domain tree on one side selects what a paged bill list
 * shows, with rows fetched through DataAdjustHelper rather than a bill query. Clicking a
 * data-model node opens a filter form in a tab; that form sends filter tuples back through
 * receiveMessage, which checks them, stores them under CACHE_TUPLE_FILTER in the page cache and
 * refreshes the list. The custom ListDataProvider queries one page with those tuples, caches its
 * rows, total count and start offset in the page cache, and hands the grid the collection built by
 * getNullResultView. packageData then fills each cell from the cached rows, taking the row id as a
 * global index, so for each refresh getData must run before packageData.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeUpgradeHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.tree.EmrBizModelTreeBuilder;
import kd.epm.emr.formplugin.AbstractEmrTreeListF7Plugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * Besides the tree and list events, this plugin takes messages from other pages through
 * receiveMessage, which is how the filter tab delivers its conditions.
 */
public class EmrDataBaseListPlugin extends AbstractEmrTreeListF7Plugin<DynamicTreeContext> implements DynamicPage, IPluginProviderService, IConsumerService {
    // 自定义key
    public final static String PARAM_DEFAULT_SELECT = "param_default_select";
    /**
     * Page-cache big-object keys that getData writes on every fetch and that getRealCount,
     * getData() and getStart() read back: total row count, the page rows as JSON, and the global
     * offset of the first cached row.
     */
    public final static String REAL_COUNT = "real_count";
    public final static String LIST_DATA = "list_data";
    public final static String LIST_START = "list_start";
    /**
     * 列表序号列也是一个编码字段，不能跟实际的编码字段重复
     */
    private final static String list_index = "list_index";
    public final static String QUERYPANEL = "querypanel";
    public final static String EDITENTRY = "editentry";
    // 列表缓存数据
    private List<Map<String, Object>> data;
    private final static String FILTER_FLEX = "filterflex";
    /**
     * Global offset of data.get(0), loaded together with data so that a row id minus start gives
     * the position in data.
     */
    private int start;
    protected static final String DATAFILTERCONTAINERAP = "datafiltercontainerap";
    /**
     * When this page-cache entry parses as true, the next getData skips the query and returns an
     * empty page; getData removes the entry after every call, so it affects only one fetch.
     */
    public final static String CACHE_ISFILTER_INIT = "cache_ischangemodel";
    // 数据过滤参数
    public final static String CACHE_TUPLE_FILTER = "cache_tuple_filter";

    @Override
    public void initialize() {
        super.initialize();
        // The control mapping is bound only when a page object exists for this view.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The domain F7 needs this listener so that beforeF7Select can block it without a model
        // and limit it to the current model.
        this.addF7SelectListener(this, "domain");
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_reset", "btn_query");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model must be chosen before the page can be used; the scheme upgrade then runs for
        // that model, as it does again on each model change.
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EmrDataBaseListPlugin_1", "epm-emr-formplugin"));
        }
        DataAdjustSchemeUpgradeHelper.upgrade(modelId);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.isCancel()) {
            return;
        }
        // The scheme button is cancelled, with a tip, unless the focused tree node is a data
        // model, so itemClick only opens the scheme list for a selected model.
        if ("bar_scheme".equals(evt.getItemKey())) {
            if (checkSelectBizModel(true)) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_scheme":
                getView().showForm(getShowSchemeListParameter());
                break;
            case "bar_initmodel":
                initBizModel();
                break;
            default:
                break;
        }
    }

    /**
     * Maps global grid row indexes to rows of the cached page. Example: page 3 with 20 rows per
     * page gives startIndex 40, so row 45 maps to datas.get(5); rows outside 40..59 are skipped.
     */
    public List<Map<String, Object>> getSelectedData(List<Integer> rowIndexs) {
        List<Map<String, Object>> results = new ArrayList<>(16);

        BillList billList = this.getBillList();
        AbstractGrid.GridState entryState = billList.getEntryState();
        int startIndex = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();

        List<Map<String, Object>> datas = this.getData();
        for (Integer rowIndex : rowIndexs) {
            int index = rowIndex - startIndex;
            if (index < 0 || index >= datas.size()) {
                continue;
            }
            results.add(datas.get(index));
        }
        return results;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Clearing the model field is not allowed: the old value is put back before the tree
            // is rebuilt.
            if (Objects.isNull(newValue)) {
                getModel().beginInit();
                getModel().setValue(name, oldValue);
                getModel().endInit();
            }
            initTree();
            // 每次选择体系的时候，检查该体系是不是有升级标准表方案
            DataAdjustSchemeUpgradeHelper.upgrade(getModelId());
        } else if (name.startsWith("ctrl_field_")) {
            // 条件变更，置空
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A blank condition drops the members cached for that dimension, so a later query does
            // not reuse them.
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                cleanConditionValue(DataAdjustHelper.getNumberFromCrtlKey(name));
            }
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Every text control gets this plugin as its click listener.
        if (e.getControl() instanceof TextEdit) {
            ((TextEdit)e.getControl()).addClickListener(getPlugin());
        }
    }

    /**
     * 初始化标准表和动态表
     */
    private void initBizModel() {
        Long selectBizModelId = this.getSelectBizModelId();
        // The id is read before the check, but initialization runs only when the focused node is a
        // data model; otherwise a tip is shown and nothing happens.
        if(checkSelectBizModel(true)){
            return;
        }
        DataAdjustCustomFormHelper.initCustomizedFormAndTable(getModelId(), selectBizModelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // Only results of the default-select F7 that carry a MultiF7Result are handled; an empty
        // selection changes nothing.
        if (!PARAM_DEFAULT_SELECT.equals(event.getActionId()) || !(returnData instanceof MultiF7Result)) {
            return;
        }
        MultiF7Result member = (MultiF7Result)returnData;
        if (!CollectionUtils.isNotEmpty(member.getSelectedMemberList())) {
            return;
        }
        // The dimension is taken from the first selected member, so all members are assumed to
        // share its dimension.
        DimensionBean dimension = EmrModelCacheHelper.get(getModelId()).getDimensionById(
            member.getSelectedMemberList().get(0).getDimId());
        // The members are cached as JSON under the dimension number, and the matching ctrl field
        // shows their names joined by commas, for example "A,B".
        cacheConditionValue(dimension.getNumber(), member.getSelectedMemberList());
        setValue(DataAdjustHelper.getCtrlFieldNumber(dimension.getNumber().toLowerCase(Locale.ENGLISH)),
            member.getSelectedMemberList().stream().map(SelectedMember::getName).collect(Collectors.joining(",")));
    }

    /**
     * 刷新列表
     */
    protected void refreshBillList() {
        BillList billList = getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 缓存维度值
     * 
     * @param controlKey key
     * @param members 成员
     */
    public void cacheConditionValue(String controlKey, List<EpbsSelectedMember> members) {
        // The key is the lowercased control key plus "_value", which cleanConditionValue removes
        // with the same rule.
        this.getPageCache().put(controlKey.toLowerCase(Locale.ENGLISH) + "_value",
            (SerializationUtils.toJsonString(members)));
    }

    /**
     * 置空条件
     * 
     * @param controlKey key
     */
    public void cleanConditionValue(String controlKey) {
        this.getPageCache().remove(controlKey.toLowerCase(Locale.ENGLISH) + "_value");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String keyName = event.getProperty().getName();
        // The model field itself is exempt, since it is how a model gets chosen; any other F7 is
        // cancelled while the model id is 0.
        if (!"model".equals(keyName) && getModelId() == 0L) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrDataBaseListPlugin_2", "epm-emr-formplugin"));
            // 没有选择体系 不让进
            event.setCancel(true);
            return;
        }
        if ("domain".equals(keyName)) {
            event.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        // Tree settings: several roots, nodes limited to the current model, ordered by id, and the
        // first child clicked on load.
        DynamicTreeContext context = new DynamicTreeContext("emr_businessdomain");
        context.setMultiRoot(true);
        context.setqFilters(new QFilter[] {new QFilter("model", "=", getModelId())});
        context.setOrderby("id asc");
        context.setClickFirstChild(true);
        return context;
    }

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new EmrBizModelTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The root node selects nothing, so the list and the filter tab are left as they are.
        if ("root".equals(evt.getNodeId())) {
            return;
        }
        // The previous filter tab is closed and its stored tuples dropped, so a new node never
        // queries with another model's filter.
        this.closeSubPage();
        getPageCache().put(NODE_ID, String.valueOf(evt.getNodeId()));

        Long selectBizModelId = getSelectBizModelId();
        if (IDUtils.isNotNull(selectBizModelId)) {
            this.getView().setVisible(true, DATAFILTERCONTAINERAP);
            BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(selectBizModelId);
            String dynFormId = bizModelBean.getDynFormId();
            // 可能历史模型内容格式比较老旧，没有重新启用的数据，这里回忽略掉查询的过滤参数
            if(StringUtils.isEmpty(dynFormId)){
                this.getView().showTipNotification(ResManager.loadKDString("历史数据模型需要重新启用。","EmrDataFilterPlugin_1", "epm-emr-formplugin"));
                return;
            }
            Map<String, Object> paramValues = new HashMap<>();
            paramValues.put("model", getModelId() + "");
            paramValues.put("bizmodel", selectBizModelId + "");
            paramValues.put("domain", getSelectDomainId() + "");
            // The filter form is told which list to report to, chosen by whether this plugin's
            // name ends with EmrDataAdjustListPlugin.
            paramValues.put("targetFormId", this.getPlugin().getPluginName().endsWith("EmrDataAdjustListPlugin") ? "emr_dataadjustlist" : "emr_datainputlist");
            showTabView(getView(),getTabPageId("emr_datainputadjustfilter"),FILTER_FLEX,ResManager.loadKDString("查询过滤","EmrDataBaseListPlugin_11","epm-emr-formplugin"),"emr_datainputadjustfilter", paramValues);
        } else {
            this.getView().setVisible(false, DATAFILTERCONTAINERAP);
        }
        // The grid is emptied and put back on page 1, so the next fetch starts at offset 0.
        BillList billList = getBillList();
        billList.clearData();
        AbstractGrid.GridState entryState = billList.getEntryState();
        entryState.setCurrentPageIndex(1);
    }

    // 关闭嵌套页面
    private void closeSubPage() {
        InteractivePageUtil.closePage(getView(), "emr_datainputadjustfilter");
        getPageCache().remove(CACHE_TUPLE_FILTER);
    }

    private String getTabPageId(String formId) {
        // The tab page id is kept both in the page cache and in the thread cache under
        // "tab_paege_id".
        String tabPaegeId = InteractivePageUtil.getPageIdAndCache(this.getPageCache(), formId);
        this.getPageCache().put("tab_paege_id", tabPaegeId);
        ThreadCache.put("tab_paege_id", tabPaegeId);
        return tabPaegeId;
    }

    /**
     * Opens formId as a new tab inside the targetKey container, with the given page id and this
     * view's page as parent, so the opened page can address messages back to this one.
     */
    public void showTabView(IFormView iFormView,String pageId,String targetKey,String tabName,String formId, Map<String, Object> paramValues) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(formId);
        listShowParameter.setCustomParams(paramValues);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        listShowParameter.setCaption(tabName);
        listShowParameter.setPageId(pageId);
        listShowParameter.setParentFormId(iFormView.getFormShowParameter().getPageId());
        iFormView.showForm(listShowParameter);
    }

    /**
     * 检查是否存在可用的方案，不存在时提示
     * 
     * @return true -> 不存在可用方案 false -> 存在
     */
    protected boolean checkExistEnableScheme() {
        // Returns true and shows a tip when no enabled scheme matches the model, the focused node
        // and getSchemeModel().
        if (!DataAdjustSchemeHelper.checkExistEnableSchemeByDefaultFilter(this.getModelId(),
            LongUtil.toLong(getFocusNodeId()), this.getSchemeModel())) {
            this.getView().showTipNotification(ResManager
                .loadKDString("没有可用的方案，请在系统配置-补录及调整方案中创建方案后重试。", "EmrDataBaseListPlugin_3", "epm-emr-formplugin"));
            return true;
        }
        return false;
    }

    private Long getSelectDomainId() {
        String focusNodeId = this.getFocusNodeId();
        Map nodeData = this.getNodeData(focusNodeId);
        if (nodeData != null) {
            // 判断是否是领域
            if ("domian".equals(nodeData.get("type"))) {
                return LongUtil.toLong(focusNodeId);
            } else if ("bizmodel".equals(nodeData.get("type"))) {
                return EmrModelCacheHelper.get(this.getModelId())
                    .getBizModelById(LongUtil.toLong(focusNodeId))
                    .getBizModelDomainId();
            }
        }
        return null;
    }

    protected Long getSelectBizModelId() {
        String focusNodeId = this.getFocusNodeId();
        Map nodeData = this.getNodeData(focusNodeId);
        // Returns null unless the focused node is a data model, which callers use to decide
        // whether to query.
        if (nodeData != null && "bizmodel".equals(nodeData.get("type"))) {
            return LongUtil.toLong(focusNodeId);
        }
        return null;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Map<String, Object> nodeData = this.getNodeData(this.getFocusNodeId());
        // Columns are added only for nodes whose data carries bizModelId: first the index column,
        // then the trace columns built for that model.
        if (nodeData == null || !nodeData.containsKey("bizModelId")) {
            return;
        }
        args.addListColumn(BillListUtil.createDynamicTextListColumn(list_index,
            ResManager.loadKDString("序号", "EmrDataBaseListPlugin_4", "epm-emr-formplugin")));

        List<IListColumn> columns =
            DataAdjustHelper.createTraceListColumn(getModelId(), LongUtil.toLong(nodeData.get("bizModelId")));
        columns.forEach(args::addListColumn);
    }

    @SuppressWarnings("serial")
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillList billList = getBillList();
        // 再次加载下面的表格的时候默认不选中
        billList.clearSelection();
        args.setListDataProvider(new ListDataProvider() {
            DynamicObjectCollection result;

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // With no stored filter the query gets a null tuple list.
                List<Tuple<String, String, Object>> tupleFilterList =
                    StringUtils.isEmpty(EmrDataBaseListPlugin.this.getPageCache().get(CACHE_TUPLE_FILTER)) ? null
                        : JSONUtils.parseArray(EmrDataBaseListPlugin.this.getPageCache().get(CACHE_TUPLE_FILTER), Tuple.class);
                Long selectBizModelId = EmrDataBaseListPlugin.this.getSelectBizModelId();
                // The query runs only when the one-shot flag is not set and a data model is
                // focused; otherwise an empty page is cached with count 0.
                if (!Boolean.parseBoolean(EmrDataBaseListPlugin.this.getPageCache().get(CACHE_ISFILTER_INIT))
                    && IDUtils.isNotNull(selectBizModelId)) {
                    // 分页查询数据并缓存
                    int page = start == 0 ? 1 : (start / limit) + 1;
                    Pair<List<Map<String, Object>>, Integer> datas = DataAdjustHelper.queryPageData(tupleFilterList,
                        EmrDataBaseListPlugin.this.getModelId(), selectBizModelId, page, limit);

                    // The count, rows and offset are written before the grid asks for getRealCount
                    // or packages cells, which both read them back.
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(REAL_COUNT, String.valueOf(datas.p2));
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(LIST_DATA, SerializationUtils.toJsonString(datas.p1));
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(LIST_START, String.valueOf(start));

                    // The grid gets a collection for start and the row count, while cell values
                    // come later from LIST_DATA in packageData.
                    result = DataAdjustHelper.getNullResultView(start, datas.p1.size());
                } else {
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(REAL_COUNT, "0");
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(LIST_DATA, SerializationUtils.toJsonString(new ArrayList<>(1)));
                    EmrDataBaseListPlugin.this.getPageCache().putBigObject(LIST_START, String.valueOf(start));

                    result = DataAdjustHelper.getNullResultView(start, 0);
                }
                EmrDataBaseListPlugin.this.getPageCache().remove(CACHE_ISFILTER_INIT);
                return result;

            }

            @Override
            public QueryResult getQueryResult() {
                QueryResult queryResult = super.getQueryResult();
                // The collection from the last getData call replaces the default query result.
                queryResult.setCollection(this.result);
                return queryResult;
            }

            public int getRealCount() {
                // Reads the count written by the last getData; it fails to parse if getData has
                // not run for this page.
                return Integer.parseInt(EmrDataBaseListPlugin.this.getPageCache().getBigObject(REAL_COUNT));
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc)e.getSource();
        String fieldKey = column.getFieldKey();

        // The cached rows and offset are read once per plugin instance and reused for every cell.
        if (null == data) {
            data = getData();
            start = getStart();
        }

        // The row id is a global index. Example: start 40 and id 45 read data.get(5), and the
        // index column shows 46.
        int index = rowData.getInt("id");
        if (list_index.equalsIgnoreCase(fieldKey)) {
            e.setFormatValue(String.valueOf(index + 1));
        }
        // Rows past the cached page keep the default value; a cell whose key is not in the row
        // map, or is null there, is left unformatted.
        if (index - start < data.size()) {
            // index是全局
            Map<String, Object> values = data.get(index - start);
            Object value = values.get(DataAdjustHelper.getNumberFromCrtlKey(fieldKey));
            if (null != value) {
                e.setFormatValue(value);
            }
        }
    }

    private int getStart() {
        // Fails to parse if no fetch has cached LIST_START yet.
        return Integer.parseInt(getPageCache().getBigObject(LIST_START));
    }

    private List<Map<String, Object>> getData() {
        String seria = this.getPageCache().getBigObject(LIST_DATA);
        // A missing LIST_DATA entry yields an empty list, so packageData then formats only the
        // index column.
        return kd.bos.util.StringUtils.isNotEmpty(seria) ? SerializationUtils.fromJsonString(seria, List.class)
            : Collections.emptyList();
    }

    protected FormShowParameter getShowSchemeListParameter() {
        // The scheme list opens as a modal custom list, filtered by the model, the focused data
        // model and getSchemeModel().
        ListShowParameter formShowParameter = new ListShowParameter();
        // 使用自定义列表
        formShowParameter.setFormId("emr_dataschemelistf7");
        formShowParameter.setBillFormId("emr_dataadjustscheme");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(DataAdjustSchemeHelper.getDefaultFilter(this.getModelId(),
            this.getSelectBizModelId(), this.getSchemeModel()));
        return formShowParameter;
    }

    /**
     * 方案过滤控制模型
     *
     * @return 控制模型，默认为空
     */
    String getSchemeModel() {
        // Returning null here leaves the scheme filters without a control model.
        return null;
    }

    protected String checkCanExport() {
        // Returns a message when the action must stop, or null when it may go on; the only check
        // is that a data model is focused.
        if (checkSelectBizModel(false)) {
            return ResManager.loadKDString("请选择数据模型。", "EmrDataBaseListPlugin_5", "epm-emr-formplugin");
        }

        return null;
    }

    protected String checkCanQuery(List<Tuple<String, String, Object>> filterTupleList) {
        if (checkSelectBizModel(false)) {
            return ResManager.loadKDString("请选择数据模型。", "EmrDataBaseListPlugin_5", "epm-emr-formplugin");
        }
        return null;
    }

    /**
     * 检查选择标准表
     * 
     * @param isTip true-> 中断流程时提示 false-> 不提示
     * @return true -> 中断 false-> 不中断
     */
    protected boolean checkSelectBizModel(boolean isTip) {
        // A focused data-model node lets the flow go on; anything else, including no node, stops
        // it.
        Map<String, Object> nodeData = this.getNodeData(this.getFocusNodeId());
        if (nodeData != null && "bizmodel".equals(nodeData.get("type"))) {
            return false;
        }
        if (isTip) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。", "EmrDataBaseListPlugin_5", "epm-emr-formplugin"));
        }
        return true;
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // Only the CACHE_TUPLE_FILTER operation is handled: the tuples are parsed from JSON,
        // checked by checkCanQuery, and on success stored and followed by a list refresh, which
        // makes getData query with them.
        String opKey = context.getOpKey();
        switch (opKey) {
            case CACHE_TUPLE_FILTER:
                List<Tuple<String, String, Object>> filterTupleList =
                    JSONUtils.parseArray((String)context.getData(), Tuple.class);
                String msg = this.checkCanQuery(filterTupleList);
                if (StringUtils.isBlank(msg)) {
                    this.getPageCache().put(CACHE_TUPLE_FILTER, JSONUtils.toString(filterTupleList));
                    this.refreshBillList();
                } else {
                    this.getView().showTipNotification(msg);
                }
                break;
            default:
                break;
        }
        // The same empty result is returned whether the filter was applied, rejected with a tip,
        // or the operation was unknown.
        return new EpbsOperationResult();
    }

}
