package kd.epm.emr.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.service.AmountUnitConversionService;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.ReportCheckService;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.model.Dimension;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin
        implements BeforeF7SelectListener, MainPage, ISheetModelSupplier, DynamicPage, EpbsBaseFunction, ISupportPageCacheProxy, IReportConstant,
        AppendReportTab, UploadListener, AttachmentMarkListener, HyperLinkClickListener, CellClickListener, IPluginProviderService,IConsumerService,IUserMemoryPlugin,HideShowSpreadRowCols {
    protected ReportCacheService cacheService;
    protected ReportTabModel currTabModel;
    protected ITemplateModel<T> templateModel;
    protected ISheetManager sm;
    protected ReportContext ctx;
    protected SpreadEasyInvoker easyInvoker;

    /**
     * Refreshes one data area in place. It returns early when page dimension members are
     * incomplete, when there is no report context, or when the area's fixed dimensions are
     * incomplete. The order of steps matters, and queued client calls are flushed with
     * startToInvoke between stages.
     */
    protected void refreshSingleDataArea(IDataAreaSetting dsa,AreaPageResult areaPageResult){
        if(isNotCompletePageDimMember() || getReportContext() == null){
            return;
        }
        if(!dsa.isCompleteFixDim()){
            return;
        }
        //检查是否可以打开报表
        new ReportCheckService(getPageCache(),getReportContext()).checkBeforeOpenReport(this.getSheetManager(), isFromQuery());

        easyInvoker = this.getEasyInvoker(true);

        //先标示子序号设置维度
        if(dsa.isRelation() || dsa.hasFloat(true) || dsa.hasFloat(false)){
            SequenceSettingHelper.markSeqAreaCells(getSheetManager(), false, easyInvoker);
            easyInvoker.startToInvoke();
        }

        //设置区域单元格枚举样式
        this.loadEnumStyleCellForReport( new RangeModel(dsa.getAreaRange()), false,false);

        //清除浮动关联数据
        this.getFloatService(true).clearFloatRelationData(dsa);
        // 浮动列、行
        this.getFloatService(true).autoFloat(dsa, areaPageResult);
        // 刷新数据区域
        if (!dsa.isRelation() && (FloatTypeEnum.ROWCOL!=(dsa.getFloatOnWhere()))) {
            this.getRefreshService(true).reflesh(this.getSheetManager(), dsa, this.getReportContext());
        }

        //清除子序号浮动解析的数据
        getRefreshService(false).clearMDAutoFloatVal(dsa, getPageCache());

        this.cacherReportTabManager();

        // The second argument is true when the context has no report id yet.
        this.getFloatService(true).clearNoDataRowOrColsForFloat(dsa,IDUtils.isEmptyObj(getReportContext().getReportId()));

        //锁定单元格
        doLockControl(new RangeModel(dsa.getAreaRange()), false);

        //处理公式逻辑
        new ExcelFormulaHandleService(this.getSheetManager(),easyInvoker).handleFormulaLogic(true);
        // 金额单位转换
        AmountUnitConversionService unitConversionService = getUnitConversionService(easyInvoker);
        // The conversion is limited to this area's range id, so other areas keep their current
        // units.
        unitConversionService.setSelAreaId(dsa.getAreaRangeId());
        unitConversionService.doAmountUnitConversion(getPageCache());
        // 更新浮动区域的值
        FloatLogicHelper.updateValByDataArea(getSheetManager(), dsa, easyInvoker);
        easyInvoker.startToInvoke();

        // The sheet manager is cached before modified is reset, so the refreshed state counts as
        // unchanged and the user is not asked to save it.
        this.cacheSheetManager();
        this.setModified(false);
        // 设置F7或锁定单元格
        easyInvoker.invokeF7OrLockCell(dsa, null, true);
        easyInvoker.startToInvoke();
        // This second enum style pass runs after F7 and lock settings have been applied, and
        // passes true where the first pass passed false.
        loadEnumStyleCellForReport( new RangeModel(dsa.getAreaRange()), true,false);

        //设置特殊格式
        MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(this.getClientViewProxy(),this.getSpreadKey()),dsa,true);

        afterPaging();

        //多线程处理单元格数据
        getReportMultiThreadService().execute4Wait();

    }

    public boolean switchReportRecord(String dimNum, DynamicObject memberDyo) {
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        // A null member or an empty dimension number leaves the map unchanged, and the switch
        // still runs with the current record dimensions.
        if (memberDyo != null && StringUtils.isNotEmpty(dimNum)) {
            recordDimMems.put(dimNum, ReportRecordDimMember.loadDynamicObject(memberDyo));
        }
        return switchReportRecord(recordDimMems);
    }

    /**
     * 切换报表记录
     */
    protected boolean switchReportRecord(Map<String, ReportRecordDimMember> recordDimMems) {
        // Returns false when nothing changes: either fillRightTemplate rejects the dimensions, or
        // the record found is already the tab's report. ctx stays null in both cases.
        DynamicObject dyo = queryReportRecord(recordDimMems, "id,template.id");
        ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
        this.ctx=null;
        ////////初始模板中找到适合的模板id，保存到tab
        if (dyo == null) {
            reportTabInfo.setReportId(null);
            boolean flag=fillRightTemplate(reportTabInfo, recordDimMems);
            if(!flag){
                return  false;
            }
        } else {
            // The id is compared as a string against the tab's report id.
            if (reportTabInfo.getReportId() == null || !dyo.getString("id").equals(reportTabInfo.getReportId().toString())) {
                ////////已有设置好的记录，保存到tab
                reportTabInfo.setReportId(dyo.getLong("id"));
                reportTabInfo.setTemplateId(dyo.getLong("template.id"));
            } else {
                // This is the same record that is already open, so no switch and no caching are
                // done.
                return false;
            }
        }

        ////////切换之前做些数据保存
        cacheDataBeforeSwitchRecord(reportTabInfo);

        return true;
    }
    /**
     * Tab page filters are applied over the record dimensions with putAll, so the values of the
     * template being switched to take priority. User memory then fills dimensions from that merged
     * map.
     */
    private void correctModelFilter(ReportTabModel tabModel) {
        templateModel = tabModel.getTemplateModel();
        Map<String, ReportRecordDimMember> curReportRecordDimMems = getCurReportRecordDimMems();
        //优先使用切换到的模板对应的记录的维度值
        curReportRecordDimMems.putAll(getCurrentReportTabInfo().getPageViewFilterCache());
        SpreadMemberHelper.initSpreadFilter(tabModel.getSheetManager(), getModelId(), ReportUserMemoryService
                .getDimMemberFromUserMemory(ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId()),
                        getUserMemoryBean(), getLinkKey4DimMem(), curReportRecordDimMems),
                DomainProvider.collectFilterView(getSheetManager()));
    }

    /**
     * 报表模式且系统属性发生了变化
     */
    protected boolean isReportPropertyChanged(String dimNum) {
        // True only in report mode, and only for a dimension that is a record dimension of the
        // report scheme.
        return !isFromQuery() && getRecordDimFromRptScheme().containsKey(dimNum);
    }
    /**
     * 引用系统模板
     * */
    protected void loadTemplateSpread() {
        // The page dimensions are saved to the tab first, so they survive reloading the template.
        rememberPageViewDimFilter();
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            boolean flag=fillRightTemplate(tabInfo, getCurReportRecordDimMems());
            if(!flag){
                return;
            }
            // The tab's list and report fields are cleared, so the reloaded template is not tied
            // to an earlier saved record.
            tabInfo.setReportListModifier(0L);
            tabInfo.setReportListModifytime(null);
            tabInfo.setReportListId(0L);
            tabInfo.setReportId(null);
            cacherReportTabManager();
            cacheDataBeforeSwitchRecord(tabInfo);
            loadReport();
        }
    }
    protected void cacheDataBeforeSwitchRecord(ReportTabInfo tabInfo) {
        // Order: the model is loaded, its filter is corrected, and only then sm and currTabModel
        // are replaced and cached.
        ReportTabModel reportTabModel = cacheService.getReportModelByForce(tabInfo);
        //覆盖该模板在当前维度组合下的默认值
        templateModel = reportTabModel.getTemplateModel();
        correctModelFilter(reportTabModel);
        sm = reportTabModel.getSheetManager();
        currTabModel=reportTabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();
    }


    /**
     * 记住页面维度值
     *
     * @param areaDimInfo
     *            区域维度信息
     */
    protected void rememberPageViewDimFilter(ReportAreaDimInfo areaDimInfo, ReportRecordDimMember member) {
        String mergePageKey = TemplateProcessHelper.getMergePageKey(areaDimInfo.getDimNum(), areaDimInfo.getFieldNum(),
                areaDimInfo.getBizModelNum());
        //显式记住新维度值
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            // Common page and filter dimensions go to the tab's page filter; other dimensions go
            // to its area filter. Both are written to user memory.
            boolean isPageDim = areaDimInfo.isCommonPage() || areaDimInfo.isFilterDim();
            if (isPageDim) {
                tabInfo.putFilter(mergePageKey, member);
            } else {
                tabInfo.putAreaFilter(mergePageKey, member);
            }
            saveOneDimUserMemory(mergePageKey, member.getId());
            cacherReportTabManager();
        }
    }


    /**
     * 刷新条件过滤面板
     */
    protected void refreshCondFilterPanel(IDataAreaSetting dsa){
        if(dsa!=null){
            // Filter panel rows are stored per area key. That key is recorded as filterCondAreaId
            // so cacheFilterCondSetting knows where to save the panel.
            String areaId= PagingService.getUniqueKey(getPageCache(),dsa.getAreaRangeId());
            loadCondFieldComboItems(dsa);
            initCondFilterPanel(getCacheFilterCondSetting().get(areaId));
            getPageCache().put("filterCondAreaId",areaId);
        }
    }

    /**
     * Returns a new, mutable empty map when nothing is cached, so callers can put into it
     * directly.
     */
    private Map<String, DynamicObjectCollection> getCacheFilterCondSetting() {
        String str = getPageCache().get("filterCondSetting");
        if (StringUtils.isNotEmpty(str)) {
            return (Map) SerializationUtils.deSerializeFromBase64(str);
        }
        return new HashMap<>(16);
    }

    private void cacheFilterCondSetting(){
        String areaId= getPageCache().get("filterCondAreaId");
        // With no recorded area there is nothing to save. Otherwise the whole map is serialized
        // again with this area's rows replaced.
        if(StringUtils.isNotEmpty(areaId)){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity_filtercond");
            Map<String, DynamicObjectCollection> map =getCacheFilterCondSetting();
            map.put(areaId,dynamicObjects);
            getPageCache().put("filterCondSetting",SerializationUtils.serializeToBase64(map));
        }
    }

    protected void initCondFilterPanel(DynamicObjectCollection dynamicObjects){
        // Existing rows are removed first. When there are no saved rows, one blank row is created
        // so the panel is never empty.
        this.getModel().deleteEntryData("entryentity_filtercond");
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            // Rows are created between beginInit and endInit.
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.getModel().batchCreateNewEntryRow("entryentity_filtercond",dynamicObject,1);
            }
            this.getModel().endInit();
        }else{
            this.getModel().batchCreateNewEntryRow("entryentity_filtercond",1);
        }
        this.getView().updateView("entryentity_filtercond");
    }

    private void loadCondFieldComboItems(IDataAreaSetting dsa){
        ComboEdit comboEdit = getControl("condfield");
        comboEdit.setComboItems(CondFilterHelper.getCondFieldComboItems(this.getModelId(),dsa));
    }

    /**
     * 记住页面维度值
     *
     */
    public void rememberPageViewDimFilter() {
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            getPageViewDimMems(null).forEach(tabInfo::putFilter);
            cacherReportTabManager();
        }
    }


    /**
     * 加载合适的模板
     */
    protected boolean fillRightTemplate(ReportTabInfo reportTabInfo, Map<String, ReportRecordDimMember> recordDimMems) {
        // The default accepts every dimension combination. A false result aborts
        // switchReportRecord and loadTemplateSpread.
        return true;
    }


    public void setDynaFilter2SpreadFilter(DynamicObject member, ReportAreaDimInfo areaDimInfo) {
        long viewId = member.getLong("view.id");
        IDimension dim = new Dimension(member.getString("dimension.name"), member.getString("dimension.number"), areaDimInfo.getEntity(),
                areaDimInfo.getFieldNum(), areaDimInfo.getFieldName(), areaDimInfo.getBizModelNum());

        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        // The related areas are copied so the page change reaches every area that shares this
        // dimension.
        dim.getRelatedAreas().addAll(areaDimInfo.getRelatedAreas());
        setDynaFilter2SpreadFilter(areaDimInfo, viewId, dim, m);

    }

    private void setDynaFilter2SpreadFilter(ReportAreaDimInfo areaDimInfo, long viewId, IDimension dim, IDimMember m) {
        ViewBean viewBean = EpbsThreadCache.findViewBeanById(getModelId(), viewId);
        // View number and id are set only when the view is found in the thread cache.
        if (viewBean != null) {
            m.setViewNumber(viewBean.getNumber());
            m.setViewId(viewId);
        }
        dim.addMember(m);

        FilterView filterView = null;
        if (areaDimInfo.isCommonPage()) {
            filterView = getSheetManager().getFilterView();
        } else {
            // A non-common dimension needs an active data area; without one nothing changes.
            if (getActiveDataAreaSetting() == null) {
                return;
            } else {
                filterView = getActiveDataAreaSetting().getFilterView();
            }
        }

        if (filterView == null) {
            return;
        }
        // Only dimensions already present in the page domain are changed; others are ignored.
        if (filterView.getPageDomain().containsDimension(dim)) {
            filterView.changePageDim(dim);
        }

    }

    protected IDataAreaSetting getDataAreaBySelector() {
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            // When several areas overlap the selection, the first one is returned. With no
            // selector, the result is null.
            List<IDataAreaSetting> areas = TemplateProcessHelper.getListOverlapAreaRange(selector.getRect(), getSheetManager().getAreaRanges());
            if (CollectionUtils.isNotEmpty(areas)) {
                return areas.get(0);
            }
        }
        return null;
    }

    protected IDataAreaSetting getActiveDataAreaSetting() {
        return this.getDataAreaSetting(this.getActiveArea());
    }

    /**
     * 获取当前选中数据区域参数
     *
     * @param area 可能为null或有用字符串
     */
    protected IDataAreaSetting getDataAreaSetting(String area) {
        // With a single data area, that area is returned whatever the argument is, including null.
        // Otherwise the area range string must match exactly, and null matches nothing.
        boolean hasOneDataArea = hasOneDataArea();
        for (IDataAreaSetting areaRange : this.getSheetManager().getAreaRanges()) {
            if (hasOneDataArea || areaRange.getAreaRange().equals(area)) {
                return areaRange;
            }
        }
        return null;
    }

    public String getActiveArea() {
        return getPageCache().get("dataarea_vals");
    }

    public void setActiveArea(String area) {
        getPageCache().put("dataarea_vals", area);
    }

    /**
     * 打开f7 设置单元格 action 状态，默认为浮动 f7
     */
    protected void setFloatF7Cell() {
        // In query mode no F7 or lock state is set.
        if (isFromQuery()) {
            return;
        }

        new SpreadEasyInvoker(this.getClientViewProxy(),this.getSpreadKey()).invokeF7OrLockCell(this.getSheetManager(), true);
    }

    public void spreadF7Click(LinkedHashMap<String, Object> params) {
        if (params != null) {
            // Row and column are read from the "r" and "c" keys as Integer. Null params do
            // nothing.
            Integer row = (Integer) params.get("r");
            Integer col = (Integer) params.get("c");
            cacheSpreadF7Selector(row, col);
            FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(row, col);

            // Metric field cells open the relation model entity list, ordered by seq, instead of a
            // member F7.
            if(FloatCellInfo.isMetricField(floatCellInfo)) {
                ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("emr_relationmodelentity", true, (new CloseCallBack(this, "cell_metric_f7")));
                listShowParameter.setCaption(ResManager.loadKDString("度量字段设置","TemplateAreaDesignPlugin_14","epm-emr-formplugin",new Object[0]));
                listShowParameter.getListFilterParameter().setFilter(FloatLogicHelper.getMetricFieldFilter(getModelId(),floatCellInfo));
                listShowParameter.getListFilterParameter().setOrderBy("seq asc");
                getView().showForm(listShowParameter);
                return;
            }

            MemberF7Parameter f7Param = getCellF7Parameter(floatCellInfo);
            if (f7Param != null) {
                NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "cell_F7"));
            } else {
                EnumBean enumBean = ReportEnumCellService.getEnumBean(this.getSheetManager(), this.getReportContext(), row, col);
                TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(this.getModelId(), enumBean.getId());
                Cell cell = this.getEffectiveSheet().getCell(row, col, false);
                if (cell != null && cell.getValue() != null) {
                    Tuple<String, EnumValueBean, String> tuple =
                            SpreadDataModelUtil.getEnumValue(this.getModelId(), enumBean.getId(), cell.getValue());
                    if (tuple.p2 != null) {
                        treeListF7Context.setSelectRecords(Collections.singleton(tuple.p2.getId()));
                    }
                }
                EnumValueF7Util.openF7(this.getView(), this.getModelId(), treeListF7Context, new CloseCallBack(this, "enum_cell_F7"));
            }
        }
    }

    /**
     * 获取单元格设置的成员过滤
     */
    private MemberF7Parameter getCellF7Parameter(FloatCellInfo floatCellInfo) {
        // Returns null when there is no float cell info or no dimension number, which sends the
        // caller to the enum F7.
        IPageDimensionEntry pe = null;
        MemberF7Parameter f7Param = null;

        if (floatCellInfo != null) {
            String dimNum = floatCellInfo.getDimNum();
            String fieldNum = null;
            String relationModel = null;
            if (floatCellInfo.isRelation()) {
                fieldNum = floatCellInfo.getFieldNum();
                relationModel = floatCellInfo.getRelationAreaInfo().getRelationModel();
                pe = floatCellInfo.getRelationAreaInfo().getPageDimensionEntry(floatCellInfo.getFieldNum());
            } else {
                pe = floatCellInfo.getRowColDimEntry();
            }
            if (StringUtils.isNotEmpty(dimNum)) {
                f7Param = getTemplateMemberService().getMemberF7Parameter(dimNum);
                f7Param.setEnableView(true);
                f7Param.setClearSelectWhenChangeView(false);
                List<QFilter> qFilters = new ArrayList<>(16);
                List<Long> viewIds = new ArrayList<>(16);
                // A member range filter and its view ids are added only when the page entry has
                // members.
                if (pe != null && CollectionUtils.isNotEmpty(pe.getMembers())) {
                    qFilters.add(addMemberRangeFilter(pe));
                    viewIds = SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, pe.getMembers());
                }

                // For relation cells, the relation field's views are used only when the member
                // range gave none. For other cells, the empty case falls back to the dimension's
                // views in the model.
                if (floatCellInfo.isRelation()) {
                    addRelationDimFilter(relationModel, fieldNum, qFilters, viewIds);
                } else {
                    // 非关联维度在成员范围未给出视图时取维度的视图
                    if (CollectionUtils.isEmpty(viewIds)) {
                        //从模型最大视图范围中取
                        viewIds = SpreadMemberHelper.getViewIdsByDimNum(dimNum, getModelId(), getBizModelId());
                    }
                }

                IHeaderObject ho;
                // The header member is preselected only when the header names a view and the
                // member is found in that view.
                if ((ho = floatCellInfo.getHeaderObject()) != null && StringUtils.isNotEmpty(ho.getViewNumber())) {
                    MemberBean mb = EpbsThreadCache.findMemberBeanByNum(getModelId(), dimNum, ho.getViewNumber(), ho.getNumber());
                    if (mb != null) {
                        f7Param.setSelectId(mb.getId());
                        f7Param.setViewId(mb.getViewId());
                    }
                }
                // 按视图过滤F7成员
                SpreadMemberHelper.addViewQFilterForF7Param(f7Param, qFilters, viewIds, true);
            }
        }

        return f7Param;
    }

    public void addRelationDimFilter(String relationModel, String fieldNum, List<QFilter> qFilters, List<Long> viewIds) {
        BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(getModelId(), relationModel, fieldNum);
        if (rfb != null) {
            List<Long> ids = new ArrayList<>(16);
            ids.addAll(RelationModelBeanProvider.getViewIdsByFieldBean(rfb));
            // Field views are added only when viewIds is still empty, so views from the member
            // range are kept. viewIds is changed in place.
            if (CollectionUtils.isEmpty(viewIds) && CollectionUtils.isNotEmpty(ids)) {
                viewIds.addAll(ids);
            }
        }
    }

    /**
     * 添加过滤条件
     */
    public QFilter addMemberRangeFilter(IPageDimensionEntry pe) {
        return SpreadMemberHelper.getPageDimFilter(pe,getReportContext());
    }


}
