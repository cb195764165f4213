/*
 * Shows a data-trace form with one tab per traced business model, each holding a locked
 * spreadsheet of traced values under a bar of dimension filter fields. afterCreateNewData
 * deserializes the link parameters. initPage then turns each link into a tab, and dealData moves
 * column dimensions into every measure's common-member map, leaving the rest as filters. Toolbar
 * clicks, filter edits and tab switches rebuild rows through packUp or switchTab, and strategies
 * built from buildContext fill the rows. Tab and sheet state live in the page cache as serialized
 * objects, so every change must be written back with cacheTabManager or cacheSheetManager.
 */
package kd.epm.emr.formplugin.datatrace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.emr.business.datatrace.DataTraceDimensionInfo;
import kd.epm.emr.business.datatrace.DataTraceFilterConditionResult;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DataTraceTabInfo;
import kd.epm.emr.business.datatrace.DataTraceTabManager;
import kd.epm.emr.business.datatrace.DatatraceFormContext;
import kd.epm.emr.business.datatrace.strategy.DatatraceFormEventStrategy;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DatatraceEventStrategyFactory;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.PlatformBean;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.command.event.SpreadActionListener;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.DataAndJsonTranslator;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * desc:数据追溯表单插件
 */
public class DataTraceFormPlguin extends SpreadBasePlugin implements BeforeF7SelectListener, SpreadActionListener, TabSelectListener, DynamicPage {
    private static final Log logger = LogFactory.getLog(DataTraceFormPlguin.class);

    /**
     * Both keys name toolbar items and also serve as the show-type values stored under
     * CACHE_SHOWTYPE. The item left visible is the mode the user can switch to, not the mode now
     * shown.
     */
    private static final String STEPTYPE = "steptype";  // 按层级展开
    private static final String DETAILTYPE = "detailtype";  // 明细列表
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";
    private static final String CONDITION = "condition";
    private static final String DATATRACE_DIMENSIONINFO = "datatrace_dimensioninfo";
    private static final String TRACETAB = "tracetab";
    /**
     * Holds the key of the tab now shown. LAST_TABKEY_SELECTED holds the key shown before the
     * latest switch, and switchTab reads it to save the outgoing tab's state.
     */
    private static final String TABKEY_SELECTED = "tabkey_selected";
    private static final String LAST_TABKEY_SELECTED = "last_tabkey_selected";
    /**
     * Big-object cache entries for the serialized DataTraceTabManager and the JSON of the active
     * ISheetManager. The matching fields are rebuilt from them whenever they are null.
     */
    private static final String CACHE_TABMANAGER = "cache_tabmanager";
    private static final String CACHE_SHEETMANAGER = "cache_sheetmanager";
    private static final String CACHE_BIZMODEL = "cache_bizmodel";

    /**
     * Holds STEPTYPE or DETAILTYPE. buildContext hands it to the strategies as the show type, so
     * it must be updated before any rebuild.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";
    /**
     * Written as a side effect of getAllDimFieldMap and read by buildContext. The biz model's
     * field map must therefore be loaded once before rows are built for that model.
     */
    private static final String CACHE_PERIODDIMFIELDNUM = "cache_perioddimfieldnum";
    private static final String ISHYPERLINK = "isHyperLink";
    private static final String ALERDAY_SHOWERRORTIP = "alerday_showerrortip";
    /**
     * String form of the current link's pivot flag. buildContext parses it with
     * Boolean.parseBoolean, so a missing entry reads as false.
     */
    private static final String CACHE_ISPIVOT = "cache_ispivot";


    /**
     * Active sheet manager. switchTab replaces it with the incoming tab's manager, and
     * getSheetManager reloads it from CACHE_SHEETMANAGER when it is null.
     */
    private ISheetManager sm;
    /**
     * Loaded lazily by getTabManager. Changes to it are kept for later requests only after
     * cacheTabManager writes it back.
     */
    private DataTraceTabManager tabManager;  // 维护所有页签
    /**
     * Shared batch invoker. getEasyInvoker(false) keeps queuing on it until startToInvoke is
     * called, while getEasyInvoker(true) replaces it with a new one.
     */
    private SpreadEasyInvoker easyInvoker;
    /**
     * Returned by getDataTraceTabInfo(false) when set. Otherwise that call looks up the previously
     * selected tab by key.
     */
    private DataTraceTabInfo dataTraceTabInfo;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long modelId = LongUtil.toLong(this.getFormCustomParam("model"));  // 模型id
        List<DataTraceLinkParams> dataTraceLinkParams = new ArrayList(16);
        // Carries the serialized list of DataTraceLinkParams, one per tab. When it is blank, the
        // list stays empty and initPage returns at once.
        String params = (String) this.getFormCustomParam("params");
        if (StringUtils.isNotBlank(params)) {
            dataTraceLinkParams = (List<DataTraceLinkParams>) ObjectSerialUtil.deSerializedBytes(params);
        }

        // Reached only when deserialization yields null. The form then gets neither a model value
        // nor any tabs.
        if (dataTraceLinkParams == null) {
            return;
        }

        this.getModel().setValue("model", modelId);

        // The first mode is step mode, so the step item is hidden and the detail item is offered
        // as the switch target.
        this.getView().setVisible(false, new String[] {STEPTYPE});
        this.getView().setVisible(true, new String[] {DETAILTYPE});
        this.getPageCache().put(CACHE_SHOWTYPE, STEPTYPE);

        initPage(dataTraceLinkParams);  // 初始化页面
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case STEPTYPE:
            case DETAILTYPE:
                // The chosen mode is stored first, because packUp builds its context from
                // CACHE_SHOWTYPE. Example: clicking detailtype caches detailtype, hides
                // detailtype, shows steptype, and reloads the rows in detail mode.
                this.getPageCache().put(CACHE_SHOWTYPE, itemKey);
                boolean isStepType = STEPTYPE.equals(itemKey);
                this.getView().setVisible(!isStepType, new String[] {STEPTYPE});  // steptype可见时，detailType不可见
                this.getView().setVisible(isStepType, new String[] {DETAILTYPE});
                packUp(this.getEffectiveSheet());
                break;
            case BTN_REFRESH:
                // Refresh keeps the mode and rebuilds all data rows from the current filter
                // values.
                packUp(this.getEffectiveSheet());
                break;
            default: break;
        }
    }

    @Override
    public String getSpreadKey() {
        return "trace";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_REFRESH, BTN_CLOSE, CONDITION});
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Tab selection drives tabSelected, which triggers switchTab through a client callback.
        Tab tab = this.getControl(TRACETAB);
        tab.addTabSelectListener(this);

        // The filter fields are dynamic, so the page read back from the view is walked to let
        // every basedata filter send its F7 events to beforeF7Select.
        this.initAreaListenter(this.getPage(this.getView()));
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String lastOldKey = this.getPageCache().get(TABKEY_SELECTED);
        // Reselecting the current tab does nothing, which keeps the keys and the saved state of
        // the outgoing tab intact.
        if (tabKey.equals(lastOldKey)){
            return;
        }
        // LAST_TABKEY_SELECTED must hold the outgoing key before switchTab runs, because switchTab
        // saves the spread and the filter members into that tab.
        this.getPageCache().put(LAST_TABKEY_SELECTED, lastOldKey);
        this.getPageCache().put(TABKEY_SELECTED, tabKey);
        // Asks the client to call back switchTab, which receives the current spread content as
        // spreadJson. The actual switch happens in that callback.
        this.getEasyInvoker(false).invokeCallBack("switchTab", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only fields whose name is a sign in the cached dimension map trigger a full reload of
        // the rows. Other property changes are ignored here.
        if (StringUtils.isNotEmpty(getDimNumBySign(name))) {
            packUp(this.getEffectiveSheet());
        }
    }

    public void switchTab(String spreadJson) {
        //旧页签
        DataTraceTabInfo lastDataTraceTabInfo = getDataTraceTabInfo(false);
        // The outgoing tab, found through LAST_TABKEY_SELECTED, keeps its spread JSON, its sheet
        // manager, its show mode and the member ids now in its filters, so reopening it restores
        // them.
        if(lastDataTraceTabInfo != null){
            lastDataTraceTabInfo.setSpreadJson(spreadJson);
            lastDataTraceTabInfo.setSm(this.getSheetManager());
            lastDataTraceTabInfo.setShowType(this.getPageCache().get(CACHE_SHOWTYPE));

            List<DataTraceDimensionInfo> lastDimensionInfos = lastDataTraceTabInfo.getDataTraceLinkParams().getDataTraceDimensionInfos();
            if (CollectionUtils.isNotEmpty(lastDimensionInfos)) {
                for (DataTraceDimensionInfo tra : lastDimensionInfos) {
                    // Only basedata filters yield a DynamicObject. Text filters for extended
                    // dimensions keep the values they already stored.
                    Object member = this.getValue(tra.getSign());
                    if (member instanceof DynamicObject) {
                        tra.setMemberId(LongUtil.toLong(((DynamicObject) member).getLong("id")));
                    }
                }
            }
        }

        //新页签
        DataTraceTabInfo currentDataTraceTabInfo = getDataTraceTabInfo(true);
        if(currentDataTraceTabInfo != null){
            // 设置sheet
            this.sm = currentDataTraceTabInfo.getSm();
            cacheSheetManager();
            // 设置showType
            String showType = currentDataTraceTabInfo.getShowType();
            this.getPageCache().put(CACHE_SHOWTYPE, showType);
            boolean isStepType = STEPTYPE.equals(showType);
            this.getView().setVisible(!isStepType, new String[] { STEPTYPE });  // steptype可见时，detailType不可见
            this.getView().setVisible(isStepType, new String[] { DETAILTYPE });
            // 过滤字段
            DataTraceLinkParams dataTraceLinkParams = currentDataTraceTabInfo.getDataTraceLinkParams();
            // The biz model id and the pivot flag are cached before the filters and rows are
            // rebuilt, because getBizModelId and buildContext read them from the page cache.
            this.getPageCache().put(CACHE_BIZMODEL, dataTraceLinkParams.getBizModelId() + "");

            this.getPageCache().put(CACHE_ISPIVOT, dataTraceLinkParams.getPivotTable().toString());
            List<DataTraceDimensionInfo> currDimensionInfos = dataTraceLinkParams.getDataTraceDimensionInfos();
            // Rebuilds the filter bar from the incoming tab's dimension infos, which hold the
            // members saved when that tab was last left.
            createFilterDim(currDimensionInfos);
            if(currDimensionInfos != null){
                // toMap throws IllegalStateException if two infos share a sign, so signs must be
                // unique within a tab.
                Map<String, DataTraceDimensionInfo> traceDimensionDTOMap =
                        currDimensionInfos.stream().collect(Collectors.toMap(DataTraceDimensionInfo::getSign, Function.identity()));
                this.getPageCache().put(DATATRACE_DIMENSIONINFO, toByteSerialized(traceDimensionDTOMap));
            } else {
                this.getPageCache().put(DATATRACE_DIMENSIONINFO, toByteSerialized(new HashMap<String, DataTraceDimensionInfo>(16)));
            }


            List<DataTraceLinkParams.Measure> measureList = dataTraceLinkParams.getMeasureList();
            // A tab shown before restores its saved JSON, sized to its measures. A first visit
            // builds the header and data from scratch and marks the tab initialized, so the next
            // visit restores instead.
            if(currentDataTraceTabInfo.isInit()){  // 已初始化过，恢复sheet
                // Example: 3 measures whose first measure has 4 common members size the sheet at
                // 23 rows by 14 columns.
                Pair<Integer, Integer> measureListRowColCount = getMeasureListRowColCount(measureList);
                // 设置sheet
                int rowCount = measureListRowColCount.p1;
                int colCount = measureListRowColCount.p2;

                this.setReportSpreadJson(rowCount,colCount, currentDataTraceTabInfo.getSpreadJson(rowCount,colCount));

            } else {  // 第一次选中
                this.initReportSpreadJson(dataTraceLinkParams.getBizModelId(), measureList);
                currentDataTraceTabInfo.setInit(true);
            }

            ISheet sheet = this.getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList<>();

            // 设置超链接的图标
            Set<Integer> hyperLinkSet = createHyperLinkSet(sheet, cellValues);
            // 批量设置
            SpreadEasyInvoker hyperLinkInvoker = this.getEasyInvoker(true);
            // For each row in the set, the source-column cell gets a hyperlink whose click calls
            // openOriginInfo. All links go out in one batch on a newly created invoker.
            for (int num: hyperLinkSet) {
                hyperLinkInvoker.setHyperLinkCellSimple(num, 1,1,1, "openOriginInfo");
            }
            hyperLinkInvoker.startToInvoke();
            Long bizModelId = dataTraceLinkParams.getBizModelId();
            // Called for its side effect: it caches the incoming biz model's period field number,
            // which later contexts read.
            if (IDUtils.isNotNull(bizModelId)) {
                getAllDimFieldMap(bizModelId);
            }
            // Re-sends the values of the hyperlinked cells collected by createHyperLinkSet.
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(cellValues));
        }

        // Both managers are written back even when no incoming tab was found, because the outgoing
        // tab's fields were changed in memory.
        cacheSheetManager();
        cacheTabManager();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the filter sign passed to CloseCallBack in openSingleF7Form, so a
        // non-empty dimension number marks a member F7 returning.
        String dimNum = getDimNumBySign(actionId);
        if (StringUtils.isNotEmpty(dimNum)) {
            MultiF7Result multiF7Result = (MultiF7Result) closedCallBackEvent.getReturnData();
            // 设置值到filter，models取的是 单据上维度的值
            if (multiF7Result != null && CollectionUtils.isNotEmpty(multiF7Result.getSelectedMemberList())) {
                List<EpbsSelectedMember> selectedMembers = multiF7Result.getSelectedMemberList();
                // The F7 opens in single-select mode, so only the first selected member is
                // applied, by its id, to the filter field.
                this.setValue(actionId, selectedMembers.get(0).getId());  // 取第一个类型，然后设置选中的的成员
            }
        }
    }

    /**
     * 初始化页面，设置维度成员
     * @param dataTraceLinkParamsList 追溯参数list
     */
    private void initPage(List<DataTraceLinkParams> dataTraceLinkParamsList) {
        // With no link parameters there is nothing to show, and no tab is created.
        if(CollectionUtils.isEmpty(dataTraceLinkParamsList)){
            return;
        }

        long modelId = this.getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        // Makes sure the field holds a manager, loaded from the page cache or newly created,
        // before tabs are added to it.
        tabManager = getTabManager();

        int i = 0;
        for (DataTraceLinkParams dataTraceLinkParams : dataTraceLinkParamsList) {
            BizModelBean bizModel = emrModelCache.getBizModelById(dataTraceLinkParams.getBizModelId());

            //页签
            DataTraceTabInfo tab = new DataTraceTabInfo();

            // The not-filter numbers are computed once here, from the link's locked fields.
            // buildContext later reads them back from the tab.
            Map<String, Map<String,String>> allDimFieldMap = getAllDimFieldMap(bizModel.getId());
            tab.setNotFilterNumbers(getNotFilterNumbers(true, dataTraceLinkParams, allDimFieldMap,bizModel));

            // For consolidation models the tab also records two field numbers, and buildContext
            // passes both to the strategies. The first is the first biz model dimension of Process
            // type. The second is the field whose dimension is the source-entity dimension of the
            // entityNum field.
            if (bizModel.getDomainBean().isConsolidation()) {
                // 合并模型，缓存过程维度和来源实体字段
                bizModel.getBizModelDimCollection().stream()
                        .filter(b -> IDUtils.isNotNull(b.getDimensionId()))
                        .filter(b -> emrModelCache.getDimensionById(b.getDimensionId()).getDimType().getDimTypeEnum() == DimTypeEnum.Process)
                        .findFirst()
                        .ifPresent(bizModelDim -> {
                            tab.setProcessNumber(bizModelDim.getNumber());
                        });
                IBizModelDim entityDim = bizModel.getBizModelDim((String) this.getFormCustomParam("entityNum"));
                // The entityNum field must exist in the biz model; otherwise the tab cannot be
                // built and an error is raised.
                if (entityDim == null) {
                    throw new KDBizException(ResManager.loadKDString("%s字段不存在。", "DataTraceFormPlguin_10", "epm-emr-formplugin"));
                }
                DimensionBean fromEntityDimension = emrModelCache.getFromEntityDimension(entityDim.getDimensionId());
                IBizModelDim fromDim = bizModel.getBizModelDimCollection(fromEntityDimension.getId()).stream().findFirst().orElse(null);
                String fromEntityNumber = fromDim == null ? null : fromDim.getNumber();
                tab.setFromEntityNumber(fromEntityNumber);
            }

            // dealData changes dataTraceLinkParams in place: it assigns signs and moves column
            // dimensions into the measures before the tab stores the params.
            dealData(dataTraceLinkParams, emrModelCache,bizModel);

            // The generated id keeps keys unique even when two tabs use the same biz model number.
            String tabKey = (bizModel.getNumber() + GlobalIdUtil.genStringId()).toLowerCase();
            tab.setTabKey(tabKey);
            tab.setTabName(dataTraceLinkParams.getTabName());
            tab.setDataTraceLinkParams(dataTraceLinkParams);
            tab.setShowType(STEPTYPE);

            // Only the first tab becomes selected and is marked initialized, because initPage
            // builds its spread at the end. The other tabs are built on their first selection in
            // switchTab.
            if (i++ == 0) {
                // 第一个设置到缓存
                this.getPageCache().put(TABKEY_SELECTED, tabKey);
                this.getPageCache().put(CACHE_BIZMODEL,bizModel.getId() + "");
                this.getPageCache().put(CACHE_ISPIVOT,dataTraceLinkParams.getPivotTable() + "");
                tab.setInit(true);     // 首次打开，初始化为true，就不需要再次初始化
            }
            tabManager.addTab(tab);
        }

        // Cached before the tab control is built, so later requests can see every tab.
        this.cacheTabManager();
        //构建页签
        this.contructReportTab();

        // The first link is the one shown, so its dimension infos seed the filter cache, the
        // filter bar and the sheet.
        DataTraceLinkParams firstDataTraceLinkParams = dataTraceLinkParamsList.get(0);
        //缓存维度信息
        List<DataTraceDimensionInfo> traceDimensionInfos = firstDataTraceLinkParams.getDataTraceDimensionInfos();
        if (CollectionUtils.isNotEmpty(traceDimensionInfos)){
            Map<String, DataTraceDimensionInfo> traceDimensionDTOMap =
                    traceDimensionInfos.stream().collect(Collectors.toMap(DataTraceDimensionInfo::getSign, Function.identity()));
            this.getPageCache().put(DATATRACE_DIMENSIONINFO, toByteSerialized(traceDimensionDTOMap));
        }else{
            this.getPageCache().put(DATATRACE_DIMENSIONINFO, toByteSerialized(Collections.emptyMap()));
        }

        //构建条件筛选维度
        this.createFilterDim(traceDimensionInfos);
        //构建第一个页签的表格
        this.initReportSpreadJson(firstDataTraceLinkParams.getBizModelId(), firstDataTraceLinkParams.getMeasureList());
    }

    /**
     * Prepares one link's params. It gives each dimension info a sign, name and entity, moves the
     * infos judged to be columns into every measure's common-member map, and keeps the rest as
     * filters. It also normalizes date-time values. Example: a system dimension with tree-model
     * entity A, field B and dimension C gets the sign a!b!c.
     */
    private void dealData(DataTraceLinkParams dataTraceLinkParams,EmrModelCache emrModelCache,BizModelBean bizModel) {
        Map<String, Map<String,String>> allDimFieldMap = getAllDimFieldMap(dataTraceLinkParams.getBizModelId());
        List<DataTraceLinkParams.Measure> measureList = dataTraceLinkParams.getMeasureList();

        List<DataTraceDimensionInfo> dataTraceDimensionInfos = dataTraceLinkParams.getDataTraceDimensionInfos();
        String reportEntityNum = (String) this.getFormCustomParam("entityNum");
        boolean isLockDimContainDC = false;     //锁定维度中是否包含DC(境内数)
        boolean isEntityInPageDim = false;      //实体维度是否在页面维度中
        String currencyDimNum = null;   //币种维度编码
        MemberBean reportEntityMemberBean = null;     //实体维度成员
        // The first pass gathers facts the second pass needs: the currency dimension number,
        // whether a locked currency filter selects member DC, and the report entity member when
        // the entity field is among the dimensions.
        if (CollectionUtils.isNotEmpty(dataTraceDimensionInfos)){
            for (DataTraceDimensionInfo dataTraceDimensionInfo : dataTraceDimensionInfos){
                String fieldNum = dataTraceDimensionInfo.getFieldNum();
                String dimNum = dataTraceDimensionInfo.getDimNum();
                Long dimId = 0L;
                DimensionBean dimension = null;
                // A field known to the biz model's field map takes its dimension id from that map.
                // Otherwise the dimension is looked up by number in the model cache.
                Map<String, String> dimFieldMap = allDimFieldMap.get(fieldNum);
                if (dimFieldMap != null) {
                    dimId = LongUtil.toLong(dimFieldMap.get("dimId"));
                } else {
                    dimension = emrModelCache.getDimension(dimNum);
                    if (dimension != null) {
                        dimId = dimension.getId();
                    }
                }

                // No dimension id means a biz-model field. Its sign is built from the md dimension
                // type, the field number and the field id, and it takes no member.
                if (!IDUtils.isNotNull(dimId)) {
                    //此维度为业务模型维度
                    IBizModelDim bizModelDim = bizModel.getBizModelDim(dataTraceDimensionInfo.getFieldNum());
                    if (null != bizModelDim) {
                        dataTraceDimensionInfo.setSign((bizModelDim.getMdDimType().name() + "!" + fieldNum + "!" + ((BizModelFieldBean)bizModelDim).getId()).toLowerCase(Locale.ENGLISH));
                        dataTraceDimensionInfo.setName(bizModelDim.getNameString());
                    }
                    continue;
                }

                if (dimension == null) {
                    dimension = emrModelCache.getDimensionById(dimId);
                }

                EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModelId(), dimId);
                Long memberId = LongUtil.toLong(dataTraceDimensionInfo.getMemberId());
                // Dimensions without a selected member get no sign, name or entity from this pass.
                if (!IDUtils.isNotNull(memberId)){
                    continue;
                }

                MemberBean memberBean = memberCache.getMember(memberId);
                if (dimension == null) {
                    continue;
                }
                DimTypeBean dimType = dimension.getDimType();
                if (dimType==null){
                    continue;
                }
                // The member tree-model entity serves both as the F7 entity of the filter field
                // and as the first part of the sign.
                String entityNum = dimType.getMemberTreemodel();
                dataTraceDimensionInfo.setEntityName(entityNum);
                dataTraceDimensionInfo.setSign((entityNum + "!" + fieldNum + "!" + dimNum).toLowerCase(Locale.ENGLISH));
                if (dimFieldMap == null) {
                    dataTraceDimensionInfo.setName(dimension.getName().getLocaleValue());
                } else {
                    dataTraceDimensionInfo.setName(dimFieldMap.get("name"));
                }

                // Currency is recognized by its tree-model entity and by a field number equal to
                // its dimension number. The DC flag is raised only when that filter is also
                // locked.
                if (entityNum.equals("emr_structofcurrency") && memberBean != null
                        && fieldNum.equals(dimNum)) {
                    currencyDimNum = dimNum;
                    if ("DC".equals(memberBean.getNumber()) && dataTraceDimensionInfo.isLock()){
                        isLockDimContainDC = true;
                    }
                }

                // When the entity dimension is among the filters, its member is recorded so that a
                // default currency can be taken from it later.
                if (fieldNum.equals(reportEntityNum)) {
                    isEntityInPageDim = true;
                    EpbsMemberCache memberCacheTemp = EpbsMemberCacheHelper.get(getModelId(),dimension.getId());
                    reportEntityMemberBean = memberCacheTemp.getMember(dataTraceDimensionInfo.getMemberId());
                }
            }

            // The second pass runs only after all flags are known, because a currency dimension
            // may come before the entity dimension in the list. Afterwards, the infos moved into
            // columns are dropped, so the filter bar shows only those left out.
            for (DataTraceDimensionInfo dataTraceDimensionInfo : dataTraceDimensionInfos){
                //维度放到共有维度map中
                dealLockDim2CommonMap(emrModelCache,dataTraceDimensionInfo,allDimFieldMap,measureList,isLockDimContainDC,currencyDimNum,isEntityInPageDim,reportEntityMemberBean,reportEntityNum,bizModel);
            }
            //从新把筛选维度赋值
            dataTraceLinkParams.setDataTraceDimensionInfos(dataTraceDimensionInfos.stream().filter(d -> !d.isShowInColumn()).collect(Collectors.toList()));
        }


        // Date-time fields are formatted with DateTimeUtils.format: summed ones per scope entry,
        // the others as a single value. Values that RuleUtil.convertDate cannot parse stay as they
        // are.
        List<DataTraceDimensionInfo> resultDataTraceDimensionInfo = dataTraceLinkParams.getDataTraceDimensionInfos();
        for (DataTraceDimensionInfo dataTraceDimensionInfo : resultDataTraceDimensionInfo){
            Map<String, String> dimFieldMap = allDimFieldMap.get(dataTraceDimensionInfo.getFieldNum());
            if (dimFieldMap != null) {
                String dataType = dimFieldMap.get("datatype");

                //时间类型的公式维度格式化
                if (BizModelErDataTypeEnum.DATETIME.getCode().equals(dataType)) {
                    //是汇总的话就按区间格式化
                    if (dataTraceDimensionInfo.isSum()) {
                        FieldScope fieldScope = dataTraceDimensionInfo.getFieldScope();
                        if (fieldScope != null) {
                            List<FieldScope.ScopeEntry> scopes = fieldScope.getScopes();

                            if (CollectionUtils.isNotEmpty(scopes)) {
                                for (FieldScope.ScopeEntry scopeEntry : scopes) {
                                    if (scopeEntry != null) {
                                        Date date = RuleUtil.convertDate(scopeEntry.getValue());
                                        if (date != null) {
                                            scopeEntry.setValue(DateTimeUtils.format(date));
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        Object value = dataTraceDimensionInfo.getFieldValue();
                        Date date = RuleUtil.convertDate(value);
                        if (date != null) {
                            dataTraceDimensionInfo.setFieldValue(DateTimeUtils.format(date));
                        }
                    }
                }
            }
        }

        // Applies the same date formatting to values already in the measures' common-member maps.
        // An empty string on a known field becomes the STRING default value.
        for (DataTraceLinkParams.Measure measure : measureList){
            Map<String, Object> commonMemberMap = measure.getCommonMemberMap();
            // Iterates over a copy while writing into the original map.
            Map<String, Object> tempCommonMemberMap = new HashMap<>(commonMemberMap);
            tempCommonMemberMap.forEach((dimNum,value) -> {
                Map<String, String> dimField = allDimFieldMap.get(dimNum);
                if (dimField != null) {
                    String dataType = dimField.get("datatype");
                    //时间类型的公式维度格式化
                    if (BizModelErDataTypeEnum.DATETIME.getCode().equals(dataType)) {
                        Date date = RuleUtil.convertDate(value);
                        if (date != null) {
                            commonMemberMap.put(dimNum,DateTimeUtils.format(date));
                        }
                    }

                    if ("".equals(value)) {
                        value = BizModelErDataTypeEnum.STRING.getDefValue();
                        commonMemberMap.put(dimNum,value);
                    }
                }
            });
        }
    }

    /**
     * For one dimension info: stores its dimension id, then for each measure removes the measure's
     * own number from the common-member map and, if the info shows in columns, puts in the value
     * it contributes, keyed by field number. Then every basedata-related field still missing from
     * a measure map is added: null for ext-multi models, the STRING default otherwise.
     */
    public void dealLockDim2CommonMap(EmrModelCache emrModelCache, DataTraceDimensionInfo dataTraceDimensionInfo,
                                      Map<String, Map<String,String>> allDimFieldMap, List<DataTraceLinkParams.Measure> measureList,
                                      boolean isLockDimContainDC, String currencyDimNum,boolean isEntityInPageDim,
                                      MemberBean reportEntityMemberBean,String reportEntityNum,BizModelBean bizModel){
        String dimNum = dataTraceDimensionInfo.getDimNum();
        String fieldNum = dataTraceDimensionInfo.getFieldNum();
        Long dimId = 0L;
        DimensionBean dimension;
        Map<String, String> dimFieldMap = allDimFieldMap.get(fieldNum);
        if (dimFieldMap != null) {
            dimId = LongUtil.toLong(dimFieldMap.get("dimId"));
        } else {
            dimension = emrModelCache.getDimension(dimNum);
            if (dimension != null) {
                dimId = dimension.getId();
            }
        }
        // isShowInColumn reads this dimension id, so it must be set before the loop.
        dataTraceDimensionInfo.setDimId(dimId);
        for (DataTraceLinkParams.Measure measure : measureList){
            Map<String, Object> commonMemberMap = measure.getCommonMemberMap();
            // A measure never keeps its own measure number as a common member.
            commonMemberMap.remove(measure.getMeasureNumber());

            dataTraceDimensionInfo.setShowInColumn(isShowInColumn(emrModelCache, dataTraceDimensionInfo, reportEntityNum, bizModel));
            if (dataTraceDimensionInfo.isShowInColumn()){
                Long memberId = dataTraceDimensionInfo.getMemberId();
                // Without a dimension or a member, an extended dimension contributes its field
                // value and a summed period contributes its field scope. With neither, nothing is
                // added.
                if (!IDUtils.isNotNull(dimId) || !IDUtils.isNotNull(memberId)){
                    if (dataTraceDimensionInfo.getFieldValue() != null){//扩展维度
                        commonMemberMap.put(fieldNum, dataTraceDimensionInfo.getFieldValue());
                        continue;
                    }else if(dataTraceDimensionInfo.getFieldScope() != null){//时间维度汇总
                        commonMemberMap.put(fieldNum, dataTraceDimensionInfo.getFieldScope());
                    }
                    continue;
                }

                EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModelId(),dimId);
                MemberBean memberBean = memberCache.getMember(memberId);
                if (memberBean != null) {
                    // Locked DC currency filter: the column shows the entity's default currency
                    // instead of DC. The entity is taken from the filter member when present,
                    // otherwise from the entity value already in this measure's map. CNY is used
                    // when neither yields a currency.
                    String currencyNumber = null;
                    //打开的公式筛选取的筛选行字段的成员编码为币种
                    if (isLockDimContainDC && dimNum.equals(currencyDimNum) && fieldNum.equals(dimNum)){
                        if (!isEntityInPageDim || reportEntityMemberBean == null) {
                            for (Map.Entry<String,Object> entry : commonMemberMap.entrySet()){
                                String number = entry.getKey();
                                if (reportEntityNum.equals(number)){
                                    Map<String, String> dimField = allDimFieldMap.get(reportEntityNum);
                                    if (dimField != null) {
                                        MemberBean entityMemberBean = Optional.ofNullable(bizModel.getBizModelDim(dimField.get("id")))
                                                .map(modeldim -> modeldim.getMember(entry.getValue().toString()))
                                                .orElse(null);
                                        currencyNumber = DataTraceFormPluginHelper.getDefCurrencyNum(entityMemberBean);

                                    }
                                    break;
                                }
                            }
                        } else {
                            currencyNumber = DataTraceFormPluginHelper.getDefCurrencyNum(reportEntityMemberBean);
                        }
                        currencyNumber = currencyNumber == null ? "CNY" : currencyNumber;
                        commonMemberMap.put(fieldNum, currencyNumber);
                        continue;
                    }
                    // In the ordinary case, the member number becomes the column value.
                    commonMemberMap.put(fieldNum, memberBean.getNumber());
                    continue;
                }
                // A member id that no longer resolves gives the column the STRING default value.
                commonMemberMap.put(fieldNum, BizModelErDataTypeEnum.STRING.getDefValue());
            }
        }

        // Runs on every call, but the containsKey check keeps it from overwriting values set above
        // or by earlier calls.
        List<String> basedataNumbers = new ArrayList(16);
        for (Map.Entry<String, Map<String, String>> entry : allDimFieldMap.entrySet()) {
            String fieldNumber = entry.getKey();
            Map<String, String> tempDimFieldMap = entry.getValue();
            if (RelationTypeEnum.BASICDATA.getType().equals(tempDimFieldMap.get("relationType"))) {
                basedataNumbers.add(fieldNumber);
            }
        }

        // 存在基础资料字段
        if (CollectionUtils.isNotEmpty(basedataNumbers)) {
            boolean isRealationUseMulti = bizModel.isExtMultiModel();
            for (DataTraceLinkParams.Measure measure : measureList) {
                for (String basedataNumber : basedataNumbers) {
                    Map<String, Object> commonMemberMap = measure.getCommonMemberMap();
                    if (!commonMemberMap.containsKey(basedataNumber)) {
                        commonMemberMap.put(basedataNumber, isRealationUseMulti ? null : BizModelErDataTypeEnum.STRING.getDefValue());
                    }
                }
            }
        }

    }

    /**
     * Decides whether a dimension becomes a sheet column (true) or a filter field (false); it also
     * copies the biz model dimension type onto the info. Consolidation dimension types always
     * become columns. A resolvable member becomes a column only if its storage is dynamic calc. A
     * locked summed dimension stays a filter. Other locked dimensions, and the report entity
     * dimension, become columns.
     */
    private boolean isShowInColumn(EmrModelCache emrModelCache,DataTraceDimensionInfo dataTraceDimensionInfo,String reportEntityNum,BizModelBean bizModel){
        boolean isShowInColumn = dataTraceDimensionInfo.isLock() || dataTraceDimensionInfo.getDimNum().equals(reportEntityNum);
        //此维度为业务模型自定义字段
        IBizModelDim bizModelDim = bizModel.getBizModelDim(dataTraceDimensionInfo.getFieldNum());
        if (null != bizModelDim) {
            dataTraceDimensionInfo.setDimType(bizModelDim.getMdDimType());
        }

        //存在维度
        Long dimId = dataTraceDimensionInfo.getDimId();
        //维度成员
        Long memberId = dataTraceDimensionInfo.getMemberId();
        if(IDUtils.isNotNull(dimId)){
            DimTypeEnum dimType = emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum();
            if(dimType.isConsolidation()){
                return true;
            }
        }

        if(IDUtils.isNotNull(dimId) && IDUtils.isNotNull(memberId)) {
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModelId(), dimId);

            // 对于动态计算实体 动态成员的放到表格上
            MemberBean memberBean = memberCache.getMember(memberId);
            if(null != memberBean){
                return MemberStorageTypeEnum.DYNAMIC_CALC == MemberStorageTypeEnum.get(memberBean.getStorageType());
            }
        }

        if (dataTraceDimensionInfo.isLock()){    //锁定维度
            if (dataTraceDimensionInfo.isSum()){//是时间维度汇总则放到筛选维度
                return false;
            }else{
                // A locked extended or measure dimension becomes a column only when it has no
                // field value. Example: with field value x, it stays a filter that shows x.
                if (MDDimTypeEnum.EXDEND == dataTraceDimensionInfo.getDimType()||MDDimTypeEnum.MEASURE == dataTraceDimensionInfo.getDimType()){
                    return null == dataTraceDimensionInfo.getFieldValue();
                }
            }
        }
        return isShowInColumn;
    }

    //筛选扩展维度字段
    private Element createExtendDim(DataTraceDimensionInfo traceDimensionInfo) {

        // Extended and measure dimensions get a text field with an empty entity, keyed by the
        // info's sign. It is locked in the new, edit and view states, so its value comes only from
        // createFilterDim.
        TextEditElement element = new TextEditElement(
                traceDimensionInfo.getName()
                , traceDimensionInfo.getSign()
                , ""
        );
        // 扩展维度固定为文本型
        element.setLock("new,edit,view");
        setCustomStyle(element);
        return element;
    }


    /**
     * Gives every filter field the same look: 150px label and field width, left alignment, 12px
     * fonts, FireUpdEvt on, and the margins from getDefaultStyle.
     */
    private void setCustomStyle(Element element){
        element.setCustomStyle(f -> {
            FieldAp newfilap = (FieldAp) f;
            newfilap.setLabelWidth(new LocaleString("150px"));
            newfilap.setQuickAddNew(false);
            newfilap.setFireUpdEvt(true);
            newfilap.setFieldTextAlign("left");
            newfilap.setTextAlign("left");
            newfilap.setAlignSelf("left");
            newfilap.setWidth(new LocaleString("150px"));
            newfilap.setFieldFontSize(12);
            newfilap.setFontSize(12);
            newfilap.setLabelDirection("");
            newfilap.setStyle(getDefaultStyle());
        });
    }

    /**
     * Summed infos are shown as their scope entries turned into text by CondFilterHelper, or null
     * when there are none. The others show the raw field value.
     */
    private Object getExtendDimValueString(DataTraceDimensionInfo info) {
        //扩展维度含时间汇总情况
        if (info.isSum()) {
            return CollectionUtils.isNotEmpty(info.getFieldScope().getScopes()) ? CondFilterHelper.transScopeEntries(info.getFieldScope().getScopes()) : null;
        } else {
            return info.getFieldValue();
        }
    }

    /**
     * Routes a text filter's value. A summed info with scopes adds its whole FieldScope to
     * sumFilterMemberMap, and a summed info without scopes adds nothing. Any other info puts the
     * given value under its field number.
     */
    private void setExtendDimFilterValue(DataTraceDimensionInfo info, Object value, LinkedHashMap<String, Object> filterMemberMap,LinkedHashMap<String,FieldScope> sumFilterMemberMap) {
        if (null == info) {
            return;
        }
        String fieldNum = info.getFieldNum();
        if (info.isSum() && info.getFieldScope()!=null) {
            List<FieldScope.ScopeEntry> scopeEntryList = CollectionUtils.isNotEmpty(info.getFieldScope().getScopes()) ? info.getFieldScope().getScopes() : null;
            if (null != scopeEntryList) {
                sumFilterMemberMap.put(fieldNum, info.getFieldScope());
            }
        }else  {
            filterMemberMap.put(fieldNum,value);
        }
    }

    /**
     * 处理维度信息，构建filterBar
     */
    public void createFilterDim(List<DataTraceDimensionInfo> traceDimensionDTOS) {
        // Replaces the condition area with one field per dimension info, in list order, then loads
        // the fields' values.
        Page page = new Page();
        Area area = new Area(CONDITION);

        if (CollectionUtils.isNotEmpty(traceDimensionDTOS)) {
            for (DataTraceDimensionInfo traceDimensionDTO : traceDimensionDTOS) {
                if (MDDimTypeEnum.EXDEND == traceDimensionDTO.getDimType() || MDDimTypeEnum.MEASURE == traceDimensionDTO.getDimType()){
                    area.addElement(this.createExtendDim(traceDimensionDTO));
                }else{
                    String  n = traceDimensionDTO.getName();

                    // System dimensions get a basedata field on the member tree entity. It is
                    // always required, and it is locked when the dimension is locked.
                    BaseEditElement element = new BaseEditElement(
                            n
                            , traceDimensionDTO.getSign()
                            , traceDimensionDTO.getEntityName()
                    );
                    element.setMustInput(true);
                    if(traceDimensionDTO.isLock()){
                        element.setLock("new,edit,view");
                    }
                    setCustomStyle(element);
                    area.addElement(element);
                }

            }
        }
        page.addArea(area);
        // The page is stored and pushed to the view first, because values can only be set once the
        // controls exist.
        setPage(this.getView(), page, true);
        page.updatePage(this.getView());
        if (CollectionUtils.isNotEmpty(traceDimensionDTOS)){
            // toMap rejects duplicate signs with IllegalStateException.
            Map<String, DataTraceDimensionInfo> hasMemberSignMap = traceDimensionDTOS.stream().collect(Collectors.toMap(DataTraceDimensionInfo::getSign, Function.identity()));
            // Values are loaded between beginInit and endInit as initial data, and each field is
            // then refreshed on the client.
            getModel().beginInit();
            hasMemberSignMap.forEach((k, v) -> {
                Control control = getControl(k);
                if (control != null) {
                    // A member id comes first. Without one, extended and measure dimensions get
                    // their text from getExtendDimValueString, and other dimensions stay empty.
                    if (IDUtils.isNotNull(v.getMemberId())){
                        this.setValue(k, v.getMemberId());
                    }else if (MDDimTypeEnum.EXDEND == v.getDimType()||MDDimTypeEnum.MEASURE == v.getDimType()) {
                        this.setValue(k,this.getExtendDimValueString(v));
                    }
                    this.getView().updateView(k);
                }
            });
            getModel().endInit();
        }
    }

    /**
     * Walks every element of every area and attaches the F7 listener only to BasedataEdit
     * controls, leaving text fields alone.
     */
    private void initAreaListenter(Page page){
        page.getAreaList().forEach(
                a -> a.getElementListList().forEach(
                    e -> {
                        Object basedataEdit = getControl(e.getSign());
                        if(basedataEdit instanceof BasedataEdit){
                            ((BasedataEdit) basedataEdit).addBeforeF7SelectListener(this);
                        }
                    }));
    }

    /**
     * Margins of 1px at the top and right, 20px on the left and 10px at the bottom for each filter
     * field.
     */
    private Style getDefaultStyle(){
        Style style = new Style() ;

        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");

        style.setMargin(margin);
        return style;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // PlatformBean.getOpMethod tells how the F7 was triggered. A typed lookup keeps the
        // platform list but restricts it with the member filter. A click or show-more is cancelled
        // and replaced by the member F7 from openSingleF7Form.
        BasedataEdit bs = (BasedataEdit) e.getSource();
        String methodName = PlatformBean.getOpMethod();

        if ("getLookupList".equalsIgnoreCase(methodName)) {
            fillListShowParameter((ListShowParameter)e.getFormShowParameter(),bs);

        }else if("click".equals(methodName) || "showMore".equals(methodName)) {
            openSingleF7Form(bs);
            e.setCancel(true);
        }
    }

    /**
     * Opens a single-select member F7 only if the sign maps to a dimension number that exists in
     * the model, compared ignoring case. Members are filtered by the biz model, roots cannot be
     * picked, and the current member is preselected. closedCallBack receives the choice under the
     * sign.
     */
    private void openSingleF7Form(BasedataEdit basedataEdit) {
        long modelId = getModelId();
        String sign = basedataEdit.getKey();
        String dimNum = getDimNumBySign(sign);
        if (StringUtils.isNotEmpty(dimNum)) {
            Long bizModelId = getBizModelId();
            EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
            CloseCallBack closeCallBack = new CloseCallBack(this, sign);
            Optional<DimensionBean> dimBean = modelCache.getDimensionCollection().stream()
                    .filter(e -> dimNum.equalsIgnoreCase(e.getNumber()))
                    .findFirst();
            if (dimBean.isPresent()) {
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimNum);
                f7Param.setBizModelId(bizModelId);  // 单据上的过滤
                f7Param.setEnableView(true);
                f7Param.setCanSelectRoot(false);
                f7Param.setMultiSelect(false);
                // 设置选中的成员值
                Object object;
                if ( (object = this.getValue(sign)) !=null && object instanceof DynamicObject) {
                    DynamicObject dyo = (DynamicObject)object;
                    f7Param.setSelectId(dyo.getLong("id"));
                }
                NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            }
        }
    }

    /**
     * Applies the member F7's list filter to the platform lookup list, so typed search only offers
     * members of that dimension. Unknown signs or dimensions leave the list unchanged.
     */
    public void fillListShowParameter(ListShowParameter showParameter, BasedataEdit basedataEdit) {
        long modelId = getModelId();
        String dimNum = getDimNumBySign(basedataEdit.getKey());
        if (StringUtils.isNotEmpty(dimNum)) {
            EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
            Optional<DimensionBean> dimBean = modelCache.getDimensionCollection().stream()
                    .filter(e -> dimNum.equalsIgnoreCase(e.getNumber()))
                    .findFirst();

            if (dimBean.isPresent()) {
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimNum);
                showParameter.getListFilterParameter().setFilter(f7Param.listFilter().toFilter());
            }
        }
    }

    /**
     * Both lookups return null for signs that are not in the current dimension map; callers use
     * this to tell dimension filters from other fields.
     */
    public String getDimNumBySign(String sign) {
        return getDataTraceDimensionDto(sign) == null ? null : getDataTraceDimensionDto(sign).getDimNum();
    }

    public String getFieldNumBySign(String sign) {
        return getDataTraceDimensionDto(sign) == null ? null : getDataTraceDimensionDto(sign).getFieldNum();
    }

    public DataTraceDimensionInfo getDataTraceDimensionDto(String sign) {
        return getDataTraceDimensionDtos().get(sign);
    }

    /**
     * Prefers the map cached under DATATRACE_DIMENSIONINFO. With nothing cached, it builds one
     * from the current tab's infos, and with no tab or no infos it returns an empty map.
     */
    protected Map<String, DataTraceDimensionInfo> getDataTraceDimensionDtos() {
        if (StringUtils.isNotEmpty(this.getPageCache().get(DATATRACE_DIMENSIONINFO))) {
            return (Map<String, DataTraceDimensionInfo>) deSerializedBytes(this.getPageCache().get(DATATRACE_DIMENSIONINFO));
        }

        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if(dataTraceTabInfo != null){
            List<DataTraceDimensionInfo> dataTraceDimensionInfos = dataTraceTabInfo.getDataTraceLinkParams().getDataTraceDimensionInfos();
            if (CollectionUtils.isNotEmpty(dataTraceDimensionInfos)){
                return dataTraceDimensionInfos.stream()
                        .collect(Collectors.toMap(DataTraceDimensionInfo::getSign, Function.identity()));
            }
        }

        return new HashMap<String, DataTraceDimensionInfo>(16);
    }

    /**
     * 构建页签
     */
    private void contructReportTab(){
        // Builds the tab control metadata with one page per managed tab, in manager order, keyed
        // by tab key and captioned by tab name, and sends it to the view with a busy tip. The busy
        // tip is given only for zh_CN. Each page is then marked closable.
        TabAp tabap = new TabAp();
        tabap.setKey(TRACETAB);
        tabap.setName(new LocaleString(TRACETAB));
        tabap.setGrow(0);

        List<String> keys = new ArrayList<>(16);
        for (Iterator<DataTraceTabInfo> it = this.getTabManager().iterator(); it.hasNext(); ) {
            DataTraceTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));

            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍候...", "DataTraceFormPlguin_1", "epm-emr-formplugin"));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(TRACETAB, features);
        Map<String, Object> closeMap = new HashMap();
        closeMap.put("closable", true);
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
    }

    /**
     * Builds a fresh sheet. Order: size by measures, header row 0, grey centred header band,
     * frozen first row, 120px columns, then data. setReportSpreadJson creates a new batch invoker;
     * the styling calls queue on it until startToInvoke sends them at the end.
     */
    public void initReportSpreadJson(Long bizModelId, List<DataTraceLinkParams.Measure> measureList) {
        Pair<Integer, Integer> measureListRowColCount = getMeasureListRowColCount(measureList);
        // 设置sheet
        int rowCount = measureListRowColCount.p1;
        int colCount = measureListRowColCount.p2;

        this.setReportSpreadJson(rowCount, colCount);
        List<Map<String, Object>> cellValues = new ArrayList(16);
        ISheet sheet = this.getEffectiveSheet();

        this.buildSpreadHead(sheet, cellValues, bizModelId,measureList);
        // Styles row 0, one row high, across every column the header now has.
        this.setCellBackColor(0, 0, 1, sheet.getMaxColumnCount(), "#f4f4f4", true);
        this.freezeHead();
        this.setColumnWidth(sheet.getMaxColumnCount());
        this.initSpreadData(sheet, cellValues, bizModelId,measureList);

        this.getEasyInvoker(false).startToInvoke();
    }

    /**
     * Sets width 120 for columns 0 to colSize-1. Example: colSize 5 sends the indices 0 to 4.
     */
    private void setColumnWidth(int colSize){
        List<Integer> colIndex = new ArrayList<>(colSize);
        for(int i = 0; i < colSize; i++){
            colIndex.add(i);
        }
        this.getEasyInvoker(false).setColumnsWidth(colIndex,120);
    }

    /**
     * Writes header row 0. Columns 0 to 2 come from buildFixDim, common dimensions start at column
     * 3, and for report links on relation or ext-multi models the remaining unrelated fields
     * follow. Header cells carry user objects (number, id, dimId, datatype, iscommon or islack,
     * isMetric) that later steps read. addNewRow, for one, checks dimId.
     */
    private void buildSpreadHead(ISheet sheet, List<Map<String, Object>> cellValues, Long bizModelId,
                                 List<DataTraceLinkParams.Measure> measureList) {
        if (CollectionUtils.isEmpty(measureList)) {
            return;
        }

        Map<String, Map<String,String>> allDimFieldMap = getAllDimFieldMap(bizModelId);
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModel = emrModelCache.getBizModelMap().get(bizModelId);

        String fieldNumber = "";
        Long fieldId = 0L;

        // Multi non-ext models trace the money field. Relation or ext-multi models need all
        // measures to share one measure number, which becomes the traced field. Other models leave
        // the field blank and its id at zero.
        if (bizModel.isMultiAndNotExtModel()) {
            fieldNumber = FacTabFieldDefEnum.FIELD_MONEY.getField();
        } else if (bizModel.isRelationModelOrExtMultiModel()) {
            for (DataTraceLinkParams.Measure measure : measureList) {
                if (StringUtils.isBlank(fieldNumber)) {
                    fieldNumber = measure.getMeasureNumber();
                } else {
                    if (!fieldNumber.equals(measure.getMeasureNumber())) {
                        throw new KDBizException(ResManager.loadKDString("度量/字段编码只能有一个。","DataTraceFormPlguin_2", "epm-emr-formplugin"));
                    }
                }
            }

            if (StringUtils.isBlank(fieldNumber)) {
                throw new KDBizException(ResManager.loadKDString("请选择度量/字段","DataTraceFormPlguin_3", "epm-emr-formplugin"));
            }

            Map<String, String> field = allDimFieldMap.get(fieldNumber);
            if (field != null) {
                fieldId = LongUtil.toLong(field.get("id"));
            }
        }

        this.buildFixDim(sheet, cellValues, fieldId, fieldNumber);

        // Fixed columns take 0 to 2. Example: common-map keys x and y, both known, take columns 3
        // and 4, and unrelated fields start at 5.
        int colIndex = 3;

        // 表头加上共有维度信息
        Map<String, Object> commonMemberMap = measureList.get(0).getCommonMemberMap();
        // The first measure's common-member map defines the common columns for all measures. Keys
        // missing from the field map get no column.
        if (commonMemberMap != null && !commonMemberMap.isEmpty()) {
            for (String number : commonMemberMap.keySet()) {
                Map<String, String> dimField = allDimFieldMap.get(number);
                if (dimField != null) {
                    Cell hideCell = sheet.getCell(0,colIndex);
                    hideCell.setValue(dimField.get("name"));
                    hideCell.setUserObject("number",dimField.get("number"));
                    hideCell.setUserObject("id",dimField.get("id"));
                    hideCell.setUserObject("dimId",dimField.get("dimId"));
                    hideCell.setUserObject("datatype",dimField.get("datatype"));
                    hideCell.setUserObject("iscommon","true");

                    if (Boolean.parseBoolean(dimField.get("isMetric"))){
                        hideCell.setUserObject("isMetric","true");
                    }

                    cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(0,colIndex,dimField.get("name")));
                    ++colIndex;
                }
            }
        }

        // 表头添加其余未关联的字段
        if (DataTraceSourceEnum.REPORT.getNumber().equals(this.getFormCustomParam("linkSource")) && bizModel.isRelationModelOrExtMultiModel()) {
            // Candidate extra columns are all fields minus the non-summed filter fields, the
            // traced field and the common dimensions. Of these, only fields with relation type
            // NOTHING are shown, and metric fields are skipped for ext-multi models.
            Set<String> allDimFieldNumbers = new HashSet<>(allDimFieldMap.keySet());
            Map<String, DataTraceDimensionInfo> dataTraceDimensionDtos = this.getDataTraceDimensionDtos();
            for (Map.Entry<String, DataTraceDimensionInfo> entry : dataTraceDimensionDtos.entrySet()) {
                DataTraceDimensionInfo dataTraceDimensionInfo = entry.getValue();
                if (dataTraceDimensionInfo.isSum()){
                    continue;
                }
                String sign = entry.getKey();
                allDimFieldNumbers.remove(getFieldNumBySign(sign));  // 移除所有非汇总的筛选维度
            }
            allDimFieldNumbers.remove(fieldNumber);
            // 移除共有维度
            if (commonMemberMap != null && !commonMemberMap.isEmpty()) {
                commonMemberMap.keySet().forEach(allDimFieldNumbers::remove);
            }

            boolean isRelationUseMulti = bizModel.isExtMultiModel();
            for (String number : allDimFieldNumbers) {
                Map<String, String> dimField = allDimFieldMap.get(number);
                if (dimField != null) {
                    if (!RelationTypeEnum.NOTHING.getType().equals(dimField.get("relationType"))) {
                        continue;
                    }
                    // isRelationUseMulti为true时表头不展示度量字段
                    if (isRelationUseMulti && Boolean.parseBoolean(dimField.get("isMetric"))) {
                        continue;
                    }

                    Cell hideCell = sheet.getCell(0,colIndex);
                    hideCell.setValue(dimField.get("name"));
                    hideCell.setUserObject("number",dimField.get("number"));
                    hideCell.setUserObject("id",dimField.get("id"));
                    hideCell.setUserObject("islack","true");
                    hideCell.setUserObject("datatype",dimField.get("datatype"));

                    if (Boolean.parseBoolean(dimField.get("isMetric"))){
                        hideCell.setUserObject("isMetric","true");
                    }

                    cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(0,colIndex,dimField.get("name")));
                    ++colIndex;
                }
            }
        }

        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());

        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey());

        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());

    }


    /**
     * Fills the data rows through the refresh strategy, pushes the collected values, locks the
     * sheet under the current tab name and caches the sheet manager. The lock goes on the shared
     * invoker, which the caller flushes.
     */
    private void initSpreadData(ISheet sheet, List<Map<String, Object>> cellValues, Long bizModelId,
                                List<DataTraceLinkParams.Measure> measureList) {

        if (CollectionUtils.isEmpty(measureList)) {
            return;
        }

        SpreadEasyInvoker easyInvoker = this.getEasyInvoker(false);

        buildDataByMeasureList(sheet, cellValues, measureList);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(cellValues));

        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if (dataTraceTabInfo != null) {
            easyInvoker.lockSheet(true, dataTraceTabInfo.getTabName());
        }

        this.cacheSheetManager();
    }


    /**
     * Building the rows is left to the REFRESH_DATA strategy. The context carries the sheet, the
     * value list the strategy fills, and the current filters.
     */
    public void buildDataByMeasureList(ISheet sheet, List<Map<String, Object>> cellValues, List<DataTraceLinkParams.Measure> measureList) {
        DatatraceFormContext context = buildContext(sheet, cellValues, measureList);
        DatatraceFormEventStrategy strategy = DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA);
        strategy.execute(context);
    }

    /**
     * Overload for expansion strategies: it passes no measure list but does pass the clicked cell.
     */
    public DatatraceFormContext buildContext(ISheet sheet, List<Map<String, Object>> cellValues, Integer clickRow, Integer clickCol) {
        return buildContext(sheet, cellValues, null, clickRow, clickCol);
    }

    public DatatraceFormContext buildContext(ISheet sheet, List<Map<String, Object>> cellValues, List<DataTraceLinkParams.Measure> measureList) {
        return buildContext(sheet, cellValues, measureList, null, null);
    }

    /**
     * Gathers everything the strategies need from the page cache and the filter bar.
     * getFilterConditionResult fills both filter maps and throws if a required basedata filter is
     * empty, so building a context fails while any filter is incomplete.
     */
    public DatatraceFormContext buildContext(ISheet sheet, List<Map<String, Object>> cellValues,
                                             List<DataTraceLinkParams.Measure> measureList,
                                             Integer clickRow, Integer clickCol) {
        Long bizModelId = this.getBizModelId();
        long modelId = getModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        bizModel.isRelationModelOrExtMultiModel();
        String reportEntityNum = (String) this.getFormCustomParam("entityNum");
        // Period field number cached by getAllDimFieldMap. It is null if the field map was never
        // loaded in this page.
        String periodDimFieldNum = this.getPageCache().get(CACHE_PERIODDIMFIELDNUM);

        LinkedHashMap<String, Object> filterMemberMap = new LinkedHashMap<>();
        LinkedHashMap<String,FieldScope>  sumFilterMemberMap = new LinkedHashMap();  // 存放维度的汇总
        Map<String, Map<String,String>> allDimFieldMap = DataTraceFormPluginHelper.getAllDimFieldMap(modelId, bizModelId);

        DataTraceFilterConditionResult filterConditionResult = getFilterConditionResult(filterMemberMap, sumFilterMemberMap,
                periodDimFieldNum, reportEntityNum);
        // The summed fields from the link, plus the traced field from header cell (0,0). The
        // not-filter numbers come from the current tab, not from a new computation.
        Set<String> needSumNumbers = getNeedSumFieldNumbers();
        logger.info("needSumNumbers : {}", needSumNumbers);
        Set<String> notFilterNumbers = new HashSet<>(this.getNotFilterNumbers(false,null,allDimFieldMap,bizModel));

        DatatraceFormContext context = new DatatraceFormContext();
        context.setModelId(modelId);
        context.setBizModelId(getBizModelId());
        context.setSheet(sheet);
        context.setMeasureList(measureList);
        context.setCellValues(cellValues);
        context.setDataTraceFilterConditionResult(filterConditionResult);
        context.setEntityNum(reportEntityNum);
        context.setLinkSource((String) this.getFormCustomParam("linkSource"));
        context.setNeedSumNumbers(needSumNumbers);
        context.setNotFilterNumbers(notFilterNumbers);

        //顶部筛选值
        context.setFilterMemberMap(filterMemberMap);
        //扩展维度顶部筛选时间值
        context.setSumFilterMemberMap(sumFilterMemberMap);
        //easyInvoker
        context.setEasyInvoker(this.getEasyInvoker(false));
        //页面展示类型
        context.setShowType(this.getPageCache().get(CACHE_SHOWTYPE));
        //期间维度编码
        context.setPeriodDimFieldNum(periodDimFieldNum);
        //点击行
        context.setClickRowNum(clickRow);
        // clickRow and clickCol stay null for refreshes and hold the double-clicked cell for
        // expansions.
        context.setClickColNum(clickCol);
        context.setClientViewProxy(this.getClientViewProxy());
        context.setPivot(Boolean.parseBoolean(this.getPageCache().get(CACHE_ISPIVOT)));
        context.setView(this.getView());
        // The process and source-entity fields are set only on tabs of consolidation models.
        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if (dataTraceTabInfo != null) {
            context.setProcessNumber(dataTraceTabInfo.getProcessNumber());
            context.setFromEntityNumber(dataTraceTabInfo.getFromEntityNumber());
        }
        return context;
    }


    /**
     * At init, collects the metric fields of relation or ext-multi models that are neither locked
     * filters nor unsummable. For ext-multi models that means every metric; for relation models,
     * only the metrics FloatLogicHelper.isSupportSum accepts (&& binds before ||). Later calls
     * return the set stored on the current tab, or an empty set when there is no tab.
     */
    private Set<String> getNotFilterNumbers(boolean isInit,DataTraceLinkParams dataTraceLinkParams,Map<String, Map<String,String>> allDimFieldMap,BizModelBean bizModelBean) {
        Set<String> notFilterMetricNumbers = new HashSet<>(16);

        if (isInit){
            Set<String> allLockFieldNums = getAllLockFieldNums(dataTraceLinkParams);
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                for (Map.Entry<String, Map<String, String>> entry : allDimFieldMap.entrySet()) {
                    String number = entry.getKey();
                    Map<String, String> dimFieldMap = entry.getValue();
                    if (dimFieldMap != null) {
                        if (allLockFieldNums.contains(number)) {
                            continue;
                        }
                        // 该字段为度量且允许汇总
                        if (Boolean.parseBoolean(dimFieldMap.get("isMetric")) &&
                                (bizModelBean.isExtMultiModel() || bizModelBean.isRelationModel() &&
                                        FloatLogicHelper.isSupportSum(number,bizModelBean,null,false))
                        ) {
                            notFilterMetricNumbers.add(number);
                        }
                    }
                }
            }
        }else {
            DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
            if (dataTraceTabInfo != null) {
                notFilterMetricNumbers = dataTraceTabInfo.getNotFilterNumbers();
            }
        }

        return notFilterMetricNumbers;
    }

    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber){
        // Acts only on data rows whose cell carries isClick "true"; the header row and all other
        // cells are ignored.
        ISheet sheet = this.getEffectiveSheet();
        Cell cell = sheet.getCell(rowNumber, colNumber);
        Cell headCell = sheet.getCell(0, colNumber);

        try {
            if (cell != null && headCell != null) {
                if (rowNumber > 0 && Boolean.parseBoolean((String) cell.getUserObject("isClick"))) {
                    this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...","DataTraceFormPlguin_4", "epm-emr-formplugin"));

                    // Leading ideographic and ASCII spaces are indentation and are stripped first.
                    // The prefix that remains gives the state: "+ " means collapsed, so the cell
                    // expands; anything else collapses.
                    String values = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                    if (values.startsWith("+ ")) {  // 打开
                        String msg = addNewRow(rowNumber, colNumber, sheet);
                        if (StringUtils.isNotBlank(msg)) {
                            this.getView().showTipNotification(msg);
                        }
                    } else {  // 隐藏
                        packUpRow(rowNumber, colNumber, sheet, cell);
                    }
                    // The sheet manager is cached after either action, because rows and cell
                    // values changed.
                    this.cacheSheetManager();
                    this.getView().hideLoading();
                }
            }
        }catch (Exception e) {
            // Any failure clears the loading mask and shows the message before rethrowing it as
            // KDBizException.
            this.getView().hideLoading();
            this.getView().showErrorNotification(e.getMessage());
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Collapses the rows under a cell, then subtracts the removed count from every open ancestor.
     */
    private void packUpRow(int rowNumber, int colNumber, ISheet sheet, Cell cell) {
        int openCount = packUpRowOrCol(this.getClientViewProxy(), this.getSpreadKey(), rowNumber, colNumber, sheet, cell, false);
        updateDataTraceParenOpenRowCount(sheet, cell, openCount, false);
    }

    /**
     * Walks up the chain of parents recorded on the cells. parentCellPos is a serialized
     * row/column Pair. A parent that itself has openParent is updated and then followed further.
     * Example: collapsing 3 rows under a child turns a parent's openCount of 5 into 2 and a
     * grandparent's 8 into 5. With isAdd the counts grow instead.
     */
    public void updateDataTraceParenOpenRowCount(ISheet sheet,Cell cell,int newOpenCount,boolean isAdd){
        String openParent = (String)cell.getUserObject("openParent");
        if (openParent != null){
            String parentCellPosStr = (String) cell.getUserObject("parentCellPos");
            Pair<Integer,Integer> posPair = (Pair<Integer,Integer>)deSerializedBytes(parentCellPosStr);
            // A position that cannot be deserialized stops the walk at this cell.
            if (posPair == null) {
                return;
            }

            Cell tempCell = sheet.getCell(posPair.p1,posPair.p2);
            if (tempCell != null) {
                if (tempCell.getUserObject("openParent") != null){
                    updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                    //递归向上查找更新
                    updateDataTraceParenOpenRowCount(sheet,tempCell,newOpenCount,isAdd);
                }else{
                    updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                }
            }
        }
    }

    /**
     * A missing openCount counts as zero before adding or subtracting.
     */
    private static void updateSingleParentOpenRowCount(int newOpenCount, Cell tempCell, boolean isAdd) {
        int oldOpenRowCount = 0;
        if (tempCell.getUserObject("openCount") != null){
            oldOpenRowCount = (int)tempCell.getUserObject("openCount");
        }

        if (isAdd){
            tempCell.setUserObject("openCount", oldOpenRowCount+newOpenCount);
        }else {
            tempCell.setUserObject("openCount", oldOpenRowCount-newOpenCount);
        }
    }


    /**
     * Removes the openCount rows (or columns, when isH) right after the clicked one, both in the
     * sheet model and on the client, then turns the cell's "- " prefix back into "+ ". Cells
     * without openCount are left alone and return 0; otherwise openCount is returned for the
     * ancestor update.
     */
    public static int packUpRowOrCol(IClientViewProxy view, String spreadKey, int rowNumber, int colNumber, ISheet sheet, Cell cell, boolean isH) {
        if (cell.getUserObject("openCount") != null) {
            int openCount = (int) cell.getUserObject("openCount");

            int jumpCount = 1;

            if (openCount > 0) {
                // 移除行/列
                LinkedHashMap<String, Object> map = new LinkedHashMap(16);
                map.put("status", true);
                List<Integer> delNumberList = new ArrayList<>(10);
                if (isH) {
                    for (int i = 0; i < openCount; i++) {
                        delNumberList.add(colNumber + jumpCount);
                        sheet.delColumn(colNumber + jumpCount);
                    }
                    map.put("data", delNumberList);
                    SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
                } else {
                    // Deleting the same index repeatedly works because each deletion shifts the
                    // following rows up. Example: row 4 with openCount 3 removes the old rows 5, 6
                    // and 7, and the list sent is 5, 5, 5.
                    for (int i = 0; i < openCount; i++) {
                        delNumberList.add(rowNumber + jumpCount);
                        sheet.delRow(rowNumber + jumpCount);
                    }
                    map.put("data", delNumberList);
                    SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
                }
            }

            List<Map<String, Object>> cellValues = new ArrayList(10);
            String newCellValue = cell.getValue().toString().replace("- ", "+ ");
            // For merged cells, the update goes to the first cell of the merge. Example: row 7
            // with mergeCount 2 updates row 5; with isH the column shifts instead.
            int mergeCount = cell.getUserObject("mergeCount") == null ? 0 : (int) cell.getUserObject("mergeCount");
            if (isH) {
                cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(rowNumber, colNumber - mergeCount, newCellValue));
            } else {
                cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(rowNumber - mergeCount, colNumber, newCellValue));
            }
            cell.setValue(newCellValue);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
            return openCount;
        }
        return 0;
    }

    /**
     * Marks the cell as expanded, then picks a strategy from the clicked column's header. A dimId
     * means a system dimension member, so dynamic-calc members are expanded. Otherwise, islack
     * cells or cells of type isScope expand summary data. Any other cell does not expand and gets
     * the no-data tip. The message is returned for the caller to show.
     */
    public String addNewRow(int rowNumber, int colNumber, ISheet sheet) {
        Pair<Integer, String> insertCount = null;  // 插入行
        String msg = "";
        List<Map<String, Object>> cellValues = new ArrayList(10);
        // 修改点击的值
        Cell clickCell = sheet.getCell(rowNumber, colNumber);
        this.updateExpandCellValue(rowNumber, colNumber, clickCell, cellValues);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(cellValues));

        // 字段id不为空，说明点击的是字段成员
        Cell clickHeadCell = sheet.getCell(0, colNumber);
        Long dimId = LongUtil.toLong(clickHeadCell.getUserObject("dimId"));
        DatatraceFormContext context = buildContext(sheet, cellValues, rowNumber, colNumber);
        if (IDUtils.isNotNull(dimId)) {  // 系统维度，点击的是系统维度成员
            // 展开动态计算成员
            DatatraceFormEventStrategy strategy = DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION);
            msg = strategy.execute(context);
        } else {  // 扩展维度、点击行的用户字段
            if (Boolean.parseBoolean((String) clickCell.getUserObject("islack")) || "isScope".equals(clickCell.getUserObject("cellType"))){
                // 展开汇总数据
                DatatraceFormEventStrategy strategy = DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY);
                msg = strategy.execute(context);
            } else {
                // 其余字段不展开
                insertCount = Pair.onePair(0, "");
            }
        }

        if (insertCount != null && insertCount.p1 <= 0) {  // 无数据时提示
            msg = StringUtils.isBlank(insertCount.p2) ? ResManager.loadKDString("暂无数据，无法展开。", "DataTraceFormPlguin_5", "epm-emr-formplugin") : insertCount.p2;
        }
        return msg;
    }

    /**
     * Switches the "+ " prefix to "- " in the sheet model and queues the same change for the
     * client.
     */
    public void updateExpandCellValue(int rowNumber, int colNumber, Cell cell, List<Map<String, Object>> cellValues) {
        String newCellValue = cell.getValue().toString().replace("+ ", "- ");
        cell.setValue(newCellValue);
        cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }


    /**
     * Scans data rows 1 to the last row in source column 1. Cells whose isHyperLink user object is
     * "true" are collected by row, and their current values are queued to be re-sent.
     */
    public Set<Integer> createHyperLinkSet(ISheet sheet, List<Map<String, Object>> cellValues) {
        Set<Integer> hyperLinkSet = new HashSet<>(16);
        // 记录超链接的行
        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            Cell cell = sheet.getCell(i, 1 ); // 来源列
            // 设置显示图标
            if (Boolean.parseBoolean((String) cell.getUserObject(ISHYPERLINK))) {
                hyperLinkSet.add(i);
                cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        }
        return hyperLinkSet;
    }

    /**
     * Applies the background color, DIRECTIONALIGN 1 and, when isCenter, horizontal alignment 1 to
     * the block that starts at r, c. The header call passes 1 for rc and the column count for cc.
     */
    private void setCellBackColor(int r, int c, int rc, int cc, String color, boolean isCenter) {
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if(isCenter){
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1); // 居中
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        this.getEasyInvoker(false).setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * Returns the field metadata keyed by field number; its entries are read elsewhere as name,
     * number, id, dimId, datatype, relationType and isMetric. It also caches the biz model's
     * period field number.
     */
    public Map<String, Map<String, String>> getAllDimFieldMap(Long bizModelId) {
        String periodNum = DataTraceFormPluginHelper.getPeriodNum(getModelId(),bizModelId);
        this.getPageCache().put(CACHE_PERIODDIMFIELDNUM, periodNum);
        return DataTraceFormPluginHelper.getAllDimFieldMap(getModelId(),bizModelId);
    }


    private void setReportSpreadJson(int rowCount, int colCount) {
        this.setReportSpreadJson(rowCount, colCount, null);
    }

    /**
     * Without explicit JSON, it uses the current tab's stored JSON sized to rowCount by colCount,
     * or else an empty sheet at least DEFAULT_ROWCOUNT by DEFAULT_COLUMNCOUNT. After loading, the
     * sheet is named after the tab and the common options are applied, which replaces the shared
     * invoker.
     */
    private void setReportSpreadJson(int rowCount, int colCount, String spreadJson) {
        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if (StringUtils.isBlank(spreadJson)) {
            if (dataTraceTabInfo != null) {
                spreadJson = dataTraceTabInfo.getSpreadJson(rowCount, colCount);
            } else {
                spreadJson = DataAndJsonTranslator.getEmptySpreadJson(Math.max(DataAndJsonTranslator.DEFAULT_ROWCOUNT, rowCount),
                        Math.max(DataAndJsonTranslator.DEFAULT_COLUMNCOUNT, colCount), 0, 0);
            }
        }

        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(), spreadJson);
        if(dataTraceTabInfo != null){
            // 标签名字
            SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), this.getSpreadKey(), dataTraceTabInfo.getTabName());
        }
        setSpreadCommonStyle();
    }


    /**
     * 设置 sheet 通用格式
     */
    private void setSpreadCommonStyle(){
        // Anything queued on the old shared invoker must be sent before this call, because the
        // field then points to the new one.
        easyInvoker = getEasyInvoker(true);
        easyInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1); // 可复制格式
        easyInvoker.startToInvoke();
    }

    /**
     * isCreate true always replaces the shared invoker; false reuses it and creates one only when
     * none exists. Batch mode is on, and queued commands go out when startToInvoke is called.
     */
    public SpreadEasyInvoker getEasyInvoker(boolean isCreate) {
        if(easyInvoker == null || isCreate){
            easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), this.getSpreadKey());
            easyInvoker.setBatch(true);
        }
        return easyInvoker;
    }


    /**
     * Returns the sheet of the active manager; after switchTab, that is the incoming tab's sheet.
     */
    public ISheet getEffectiveSheet() {
        return getSheetManager().getSheet();
    }


    /**
     * Loads the manager once per plugin instance, from the JSON in CACHE_SHEETMANAGER. A new empty
     * SheetManager is used when nothing is cached or parsing yields null.
     */
    private ISheetManager getSheetManager(){
        if(sm == null){
            String managerSerial = (String) this.getPageCache().getBigObject(CACHE_SHEETMANAGER);
            if (StringUtils.isEmpty(managerSerial)) {
                sm = new SheetManager();
            } else {
                sm = TemplateModelJSONUtil.parseSheetManager(managerSerial);
                if(sm == null){
                    sm = new SheetManager();
                }
            }
        }
        return sm;
    }

    /**
     * Same lazy load for the tab manager, but from serialized bytes.
     */
    private DataTraceTabManager getTabManager(){
        if (tabManager == null) {
            String serial = (String) this.getPageCache().getBigObject(CACHE_TABMANAGER);
            if (StringUtils.isEmpty(serial)) {
                tabManager = new DataTraceTabManager();
            } else {
                tabManager = (DataTraceTabManager) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return tabManager;
    }

    /**
     * isNew true looks up the selected tab; false looks up the previously selected one. Callers
     * check the result for null.
     */
    public DataTraceTabInfo getDataTraceTabInfo(boolean isNew) {
        if (dataTraceTabInfo != null && !isNew) {
            return dataTraceTabInfo;
        }
        return getTabManager().searchTab(isNew ? this.getPageCache().get(TABKEY_SELECTED) : this.getPageCache().get(LAST_TABKEY_SELECTED));
    }

    /**
     * These write-backs are needed after any change to the managers, because later requests
     * rebuild both managers from these entries.
     */
    private void cacheTabManager(){
        this.getPageCache().putBigObject(CACHE_TABMANAGER, ObjectSerialUtil.toByteSerialized(tabManager));
    }

    private void cacheSheetManager(){
        this.getPageCache().putBigObject(CACHE_SHEETMANAGER, TemplateModelJSONUtil.toJsonSheetManager(sm));
    }

    /**
     * Freezes only the header row, drawn with a #ccc frozen-line color.
     */
    private void freezeHead() {
        Map<String, Object> features = new HashMap(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 1); // 冻结第一行
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 0); // 不冻结列
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#ccc");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(), this.getSpreadKey(), features);
    }

    /**
     * Opens the modal origin form for the selected row. Field values are merged in order, with
     * later ones winning on equal keys: the metric scope from column 0, the top filters, the row's
     * common members, then the row's summary values. FieldScope values are turned into text. The
     * form also gets the row's first cell value and its source cell's traceInfo.
     */
    public void openOriginInfo(){
        ISheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        int rowNumber = selector.getStartRow();
        // 度量值字段
        Map<String, Object> dataMap = new LinkedHashMap<>(16);

        // 找到表头的度量和字段
        Cell metricCell = sheet.getCell(rowNumber,0);
        FieldScope measureScope = JSONUtils.parse((String)metricCell.getUserObject("measureScope"),FieldScope.class);
        if (measureScope != null) {
            dataMap.put( DataTraceFormPluginHelper.getMetricNumber(sheet),measureScope);
        }

        // 顶部过滤维度
        dataMap.putAll(getFilterMap());

        // 共有维度
        Map<String, Object> fieldMap = DataTraceFormPluginHelper.buildCurrRowCommonMemberMap(sheet, rowNumber);
        dataMap.putAll(fieldMap);

        // 汇总字段
        Map<String, Pair<Boolean, Object>> collectMap = DataTraceFormPluginHelper.buildCurrRowCollectMap(this.getModelId(),
                this.getBizModelId(), sheet,rowNumber);
        collectMap.forEach((k,pair)->{
            // 扩展维度存的字段
            dataMap.put(k,pair.p2);
        });
        // 格式化度量
        dataMap.replaceAll((k,v) -> {
            if( v instanceof FieldScope ) {
                return CondFilterHelper.transScopeEntries(((FieldScope) v).getScopes());
            } else {
                return v;
            }
        });

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("emr_datatrace_origin");
        param.setCustomParam("model",this.getModelId() + "");
        param.setCustomParam("bizmodel",this.getBizModelId() + "");
        param.setCustomParam("fieldMap", JSONUtils.toString(dataMap));
        param.setCustomParam("dimfieldValue",sheet.getCell(rowNumber,0).getValue());
        param.setCustomParam("traceInfo",sheet.getCell(rowNumber,1).getUserObject("traceInfo"));

        this.getView().showForm(param);
    }

    /**
     * Reloads the current tab completely. It clears all data rows, rebuilds them with the tab's
     * measures and the current filters, pushes the values, relocks the sheet and caches the sheet
     * manager before sending queued commands. Nothing is rebuilt when no tab is selected.
     */
    private void packUp(ISheet sheet) {
        this.clearSpreadData(sheet);

        List<Map<String, Object>> cellValues = new ArrayList(10);

        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if (dataTraceTabInfo != null) {

            List<DataTraceLinkParams.Measure> measureList = dataTraceTabInfo.getDataTraceLinkParams().getMeasureList();
            buildDataByMeasureList(sheet, cellValues, measureList);

            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(cellValues));

            this.getEasyInvoker(false).lockSheet(true, getDataTraceTabInfo(true).getTabName());
            this.cacheSheetManager();
            this.getEasyInvoker(false).startToInvoke();
        }
    }

    /**
     * Deletes rows 1 to the end one at a time at index 1, so the header stays. Example: a sheet of
     * 6 rows sends five 1s. The same map then goes to the insert call for the blank row.
     */
    private void clearSpreadData(ISheet sheet) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        int rowCount = sheet.getMaxRowCount();
        List<Integer> delNumberList = new ArrayList<>(rowCount);
        for (int i = 1; i < rowCount; i++) {
            delNumberList.add(1);
            sheet.delRow(1); // 移除除表头外所有数据; 始终移除第一行
        }
        map.put("data", delNumberList);

        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(),this.getSpreadKey(), map);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), this.getSpreadKey(), map); // 补充一行空白
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // closeTab carries a single tab key, and closing the only tab closes the form. closeTabs
        // carries a JSON array of objects whose id is a tab key, and each one is closed in turn.
        String name = e.getEventName();
        DataTraceTabManager tabManager = getTabManager();
        if ("closeTab".equalsIgnoreCase(name)) {
            if (tabManager.getTabCount() == 1) {
                getView().close();
            } else {
                closeTab(e.getEventArgs());
            }
        } else if("closeTabs".equals(name)){ // 批量关闭页签
            JSONArray keyArray = JSONArray.parseArray(e.getEventArgs());
            if (keyArray.size() == tabManager.getTabCount()) {
                this.getView().close();
            }
            closeMulTabs(keyArray);
        }
    }



    /**
     * Removes a tab and decides which tab stays shown. The manager is written back to the cache at
     * the end.
     */
    private void closeTab(String tabKey){
        DataTraceTabManager tabManager = getTabManager();
        if (tabManager.getTabCount() == 1) {
            getView().close();
        }
        // The neighbour key must be read before release, while the closing tab is still in the
        // manager.
        String lastTabKey = tabManager.getLastTabKey(tabKey);
        tabManager.releaseByKey(tabKey);

        //防止关闭页签时tabselect事件还未触发，dataTraceTabInfo带入的当前页签是要关闭的页签，导致最后传入switchTab的参数为空
        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
        if (dataTraceTabInfo != null) {
            String currentTabKey = dataTraceTabInfo.getTabKey();
            // If the selected tab is not the one closing, that selected tab stays shown instead of
            // the neighbour. The target is activated only when it is not already selected, then
            // the client drops the closed page. With no target left, the form closes.
            if (!tabKey.equals(currentTabKey)){
                lastTabKey = currentTabKey;
            }
        }

        if(lastTabKey != null){
            if (!lastTabKey.equals(this.getPageCache().get(TABKEY_SELECTED))){
                Tab tab = this.getControl(TRACETAB);
                tab.activeTab(lastTabKey);
            }
            getView().executeClientCommand("closeTab", new Object[]{tabKey});
        } else {
            getView().close();
        }
        cacheTabManager();
    }

    /**
     * Each element must be a JSON object whose id string is a tab key.
     */
    private void closeMulTabs(JSONArray keyArray){  // 循环调用关闭
        for (Object o : keyArray) {
            JSONObject jsonObject = (JSONObject) o;
            String closeKey = jsonObject.getString("id");
            closeTab(closeKey);
        }
    }

    /**
     * Reads the biz model id from the page cache. It falls back to the current tab's link and
     * caches that value, and stays null when neither source has one.
     */
    private Long getBizModelId(){
        Long bizModelId = LongUtil.toLong(this.getPageCache().get(CACHE_BIZMODEL));
        if(IDUtils.isNull(bizModelId)) {
            // 为空，从当前页签拿
            DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);
            if(dataTraceTabInfo != null){
                bizModelId = dataTraceTabInfo.getDataTraceLinkParams().getBizModelId();
                this.getPageCache().put(CACHE_BIZMODEL, bizModelId + "");
            }
        }
        return bizModelId;
    }

    /**
     * Resolves the biz model bean of the current tab through the model cache.
     */
    private BizModelBean getBizModel() {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        Long bizModelId = getBizModelId();
        BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
        return bizModelBean;
    }


    /**
     * Finds the filter area by its sign CONDITION. Returns null for a null page or when no such
     * area exists.
     */
    public static Area getConditionArea(Page page) {
        if (page == null) {
            return null;
        }
        for (Area e : page.getAreaList()) {
            if (CONDITION.equals(e.getSign())) {
                return e;
            }
        }
        return null;
    }

    /**
     * 获取需要进行数据汇总的字段编码列表，用于构造行头
     */
    private Set<String> getNeedSumFieldNumbers() {
        // Starts from the link's need-sum set when one is present, and always adds the traced
        // field number that buildFixDim wrote into header cell (0,0).
        Set<String> needSumFieldNumbers = new HashSet<>(16);
        DataTraceTabInfo dataTraceTabInfo = getDataTraceTabInfo(true);

        if (dataTraceTabInfo != null) {
            DataTraceLinkParams dataTraceLinkParams = dataTraceTabInfo.getDataTraceLinkParams();
            if (dataTraceLinkParams != null) {
                if (dataTraceLinkParams.getNeedSumFieldNums() != null) {
                    needSumFieldNumbers = dataTraceLinkParams.getNeedSumFieldNums();
                }
            }
        }
        ISheet sheet = getEffectiveSheet();
        Cell cell = sheet.getCell(0, 0); // 表格左上角存的是度量/字段编码
        String dimFieldNum = (String) cell.getUserObject().get("number");
        needSumFieldNumbers.add(dimFieldNum);

        return needSumFieldNumbers;
    }

    /**
     * Field numbers of the locked dimension infos; empty when the link or its infos are absent.
     */
    private Set<String> getAllLockFieldNums(DataTraceLinkParams dataTraceLinkParams) {
        Set<String> allLockFieldNums = new HashSet<>();
        if (dataTraceLinkParams != null) {
            if (CollectionUtils.isNotEmpty(dataTraceLinkParams.getDataTraceDimensionInfos())){
                allLockFieldNums = dataTraceLinkParams.getDataTraceDimensionInfos().stream().filter(DataTraceDimensionInfo::isLock)
                        .map(DataTraceDimensionInfo::getFieldNum).collect(Collectors.toSet());
            }
        }
        return allLockFieldNums;
    }

    /**
     * Base size is 20 rows by 10 columns, plus one row per measure and one column per common
     * member of the first measure. Example: 2 measures with 3 common members give 22 by 13.
     */
    private Pair<Integer, Integer> getMeasureListRowColCount(List<DataTraceLinkParams.Measure> measureList) {
        int rowCount = 20, colCount = 10;
        if (CollectionUtils.isNotEmpty(measureList)) {
            rowCount += measureList.size();
            colCount += measureList.get(0).getCommonMemberMap().size();
        }
        return new Pair(rowCount, colCount);
    }

    /**
     * Reads the filter bar into filterMemberMap (field number to member number) and
     * sumFilterMemberMap, and returns the flags the strategies need. A DC member on a currency
     * filter whose field equals its dimension only sets the flag and stays out of the filters. The
     * period filter also yields its view id, and the entity filter yields its member bean. Empty
     * basedata filters raise an error.
     */
    private DataTraceFilterConditionResult getFilterConditionResult(LinkedHashMap<String, Object> filterMemberMap,
                                                                    LinkedHashMap<String, FieldScope> sumFilterMemberMap,
                                                                    String periodDimFieldNum, String reportEntityNum) {
        boolean isDimContainDC = false;     //锁定维度中是否包含DC(境内数)
        boolean isEntityInPageDim = false;      //实体维度是否在页面维度中
        String currencyDimNum = null;          //币种维度编码
        MemberBean reportEntityMemberBean = null;   //实体维度成员
        Long periodViewId = 0L;

        Area conditionArea = getConditionArea(this.getPage(this.getView()));
        if (conditionArea != null) {
            for (Element e : conditionArea.getElementListList()) {
                String sign = e.getSign();
                String fieldNum = this.getFieldNumBySign(sign);

                Object value = this.getValue(e.getSign());
                if (value instanceof DynamicObject) {
                    DynamicObject dynamicObject = (DynamicObject) value;
                    String dimensionNum = dynamicObject.getString("dimension.number");
                    // Fields not in the dimension map fall back to the member's dimension number.
                    if (StringUtils.isEmpty(fieldNum)) {
                        fieldNum = dimensionNum;
                    }
                    String memberNum = dynamicObject.getString("member.number");

                    //打开的公式筛选取的筛选行字段的成员编码为币种
                    if ("emr_structofcurrency".equals(((BaseEditElement) e).getEntity()) && "DC".equals(memberNum) && fieldNum.equals(dimensionNum)) {
                        currencyDimNum = fieldNum;
                        isDimContainDC = true;
                        continue;
                    } else if (fieldNum.equals(periodDimFieldNum)) {
                        periodViewId = dynamicObject.getLong("view_id");
                    } else if (fieldNum.equals(reportEntityNum)) {
                        isEntityInPageDim = true;
                        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModelId(),dynamicObject.getLong("dimension.id"));
                        reportEntityMemberBean = memberCache.getMember(dynamicObject.getLong("id"));
                    }
                    filterMemberMap.put(fieldNum, memberNum);

                }else if (value instanceof String){//扩展维度/公式维度
                    this.setExtendDimFilterValue(this.getDataTraceDimensionDto(sign), value, filterMemberMap,sumFilterMemberMap);
                }else if(value == null && e instanceof BaseEditElement){
                    throw new KDBizException(ResManager.loadKDString("筛选维度值不能为空","DataTraceFormPlguin_6", "epm-emr-formplugin"));
                }
            }
        }

        return new DataTraceFilterConditionResult(isDimContainDC, isEntityInPageDim, currencyDimNum,
                reportEntityMemberBean, periodViewId);
    }

    /**
     * Writes the fixed header columns. Column 0 holds the traced field number and id, which
     * getNeedSumFieldNumbers reads back. Column 1 is the source column that carries the
     * hyperlinks, and column 2 is the algorithm column. Each label is also queued for the client.
     */
    public void buildFixDim(ISheet sheet, List<Map<String, Object>> cellValues, Long fieldId,String fieldNumber) {
        Cell hideCell = sheet.getCell(0, 0);
        hideCell.setValue(ResManager.loadKDString("度量/字段","DataTraceFormPlguin_7", "epm-emr-formplugin"));
        hideCell.setUserObject("number",fieldNumber);
        hideCell.setUserObject("id",fieldId);
        cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(0, 0, ResManager.loadKDString("度量/字段","DataTraceFormPlguin_7", "epm-emr-formplugin")));

        Cell originHideCell = sheet.getCell(0, 1);
        originHideCell.setValue(ResManager.loadKDString("来源","DataTraceFormPlguin_8", "epm-emr-formplugin"));
        originHideCell.setUserObject("number","origin_number");
        cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(0, 1, ResManager.loadKDString("来源","DataTraceFormPlguin_8", "epm-emr-formplugin")));


        Cell algorithmHideCell = sheet.getCell(0, 2);
        algorithmHideCell.setValue(ResManager.loadKDString("算法","DataTraceFormPlguin_9", "epm-emr-formplugin"));
        algorithmHideCell.setUserObject("number","algorithm_number");
        cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(0, 2, ResManager.loadKDString("算法","DataTraceFormPlguin_9", "epm-emr-formplugin")));
    }

    /**
     * Walks the filter bar like getFilterConditionResult, but without flags; openOriginInfo uses
     * it. Summed scopes are merged last, so a summed field's FieldScope replaces any plain value
     * under the same key.
     */
    public LinkedHashMap<String, Object> getFilterMap(){
        LinkedHashMap<String, Object> filterMemberMap = new LinkedHashMap<>(16);
        LinkedHashMap<String,FieldScope>  sumFilterMemberMap = new LinkedHashMap<>();  // 存放维度的汇总

        Area conditionArea = getConditionArea(this.getPage(this.getView()));
        if (conditionArea != null) {
            for (Element e : conditionArea.getElementListList()) {
                String sign = e.getSign();
                String fieldNum = this.getFieldNumBySign(sign);
                Object value = this.getValue(e.getSign());
                if (value instanceof DynamicObject) {
                    DynamicObject dynamicObject = (DynamicObject) value;
                    String dimensionNum = dynamicObject.getString("dimension.number");
                    if (StringUtils.isEmpty(fieldNum)) {
                        fieldNum = dimensionNum;
                    }
                    String memberNum = dynamicObject.getString("member.number");

                    //打开的公式筛选取的筛选行字段的成员编码为币种
                    if ("emr_structofcurrency".equals(((BaseEditElement) e).getEntity()) && "DC".equals(memberNum) && fieldNum.equals(dimensionNum)) {
                        continue;
                    }
                    filterMemberMap.put(fieldNum, memberNum);
                }else if (value instanceof String){//扩展维度/公式维度
                    this.setExtendDimFilterValue(this.getDataTraceDimensionDto(sign), value, filterMemberMap,sumFilterMemberMap);
                }else if(value == null && e instanceof BaseEditElement){
                    throw new KDBizException(ResManager.loadKDString("筛选维度值不能为空","DataTraceFormPlguin_6", "epm-emr-formplugin"));
                }
            }

            if (!sumFilterMemberMap.isEmpty()){
                // 合并汇总筛选值
                filterMemberMap.putAll(sumFilterMemberMap);
            }
        }

        return filterMemberMap;
    }

}
