package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.SpreadJsonHelper;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.control.SpreadContainer;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.emr.formplugin.template.helper.cellupdate.CellUpdateStrategyFactory;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
        implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {

    public TemplateTypeEnum getTemplateType() {

        templateModel = getTemplateModel();

        if (templateModel != null) {

            return templateModel.getTemplateType();

        }

        return null;

    }

    protected void save() {

        getSpreadContainer().getSpreadJson("saveSpreadJson");

    }

    /**
     * Runs when the client returns the serialized spread. Area order, float ranges and cell
     * content are settled and cached before validation, so the cached model matches the sheet even
     * if the save is then refused.
     */
    public void saveSpreadJson(String spreadserial) {
        long start = System.currentTimeMillis();
        // 先排序区域
        TemplateAreaManagerHelper.sortAreaSettings(getSheetManager());
        FloatLogicHelper.fixOriginalRange(getSheetManager(), false);
        SpreadJsonHelper.syncSpreadCellToSm(spreadserial, getSheetManager(), getActiveSheet().getSheetName());
        cacheSheetManager();
        getTemplateModel().setSheetManager(getSheetManager());
        cacheTemplateModel();

        boolean isSave = beforeSaveMultiSheetTemplateModel(spreadserial);

        if (isSave) {

            //保存到引用实体和日志
            saveMultiSheetTemplateModel();

            afterSaveMultiSheetTemplateModel();

            getView().showSuccessNotification(ResManager.loadKDString("模板保存成功。", "AbstractTemplateProcessPlugin_27", "epm-emr-formplugin"));

        }
        // Metrics are sent whether or not the save passed validation, and the elapsed time covers
        // validation and saving.
        T baseInfo = (T) getTemplateModel().getTemplateBaseInfo();
        if( null != baseInfo ){
            EmrBizMetricsServiceHelper.bizMetrics( BizMetricsEnum.EMR_TEMPLATE_SAVE,
                    MetricsLabelBuilder.create()
                            .modelId(baseInfo.getModelId())
                            .domainId(baseInfo.getBusinessDomain())
                            .addLabel( "templateId",baseInfo.getId() )
                            .addLabel( "templateNum",baseInfo.getNumber() ),
                    System.currentTimeMillis() - start );
        }
    }

    /**
     * Collects every problem and shows one notification per kind instead of stopping at the first.
     * Whatever the result, the base info ends up holding the current data, spread JSON and
     * template type.
     */
    protected boolean beforeSaveMultiSheetTemplateModel(String spreadserial) {
        String msg = "";
        T templateBaseInfo = getTemplateBaseInfo();

        sm = getSheetManager();
        Set<String> areas_invalidAVP = new HashSet<>(16);
        Set<Tuple<Long, String, String>> invalidBizModels = new HashSet<>(16);
        Set<Tuple<Long, String, String>> invalidDimension = new HashSet<>(16);
        boolean isValid = true;
        if(IDUtils.isNull(templateBaseInfo.getBusinessDomain())){
            getView().showErrorNotification(ResManager.loadKDString("业务模型不存在，请重新选择后再保存。"
                    ,"AbstractTemplateProcessPlugin_48","epm-emr-formplugin"));
            isValid = false;
        }
        for (IDataAreaSetting areaSetting : sm.getAreaRanges()) {
            // Relation areas are exempt from the rule that every hidden area dimension needs a
            // member.
            if (areaSetting.getAreaViewpointmembentry().stream().anyMatch(e -> e.getMember() == null)
                    && !areaSetting.isRelation()) {
                areas_invalidAVP.add(areaSetting.getAreaRange());
                isValid = false;
            }
            if (areaSetting.isRelationListMode()) {
                BizModelBean rm = this.getRelationModel(areaSetting.getRelationAreaInfo().getRelationModel());
                if (!rm.isEnable()) {
                    invalidBizModels.add(Tuple.create(rm.getId(), rm.getNumber(), rm.getNameString()));
                    isValid = false;
                }
            }
            Long bizModelId = getBizModelId(areaSetting);
            if (IDUtils.isNotNull(bizModelId)) {
                BizModelBean bmb = getTemplateMemberService().getBizModel(bizModelId);
                Set<String> allFields = bmb.getBizModelDimCollection().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                for (IFloatInfo fi : areaSetting.getRowColFloatInfos()) {
                    if (fi != null && CollectionUtils.isNotEmpty(fi.getSortDimInfos())) {
                        // Drops field or dimension sort entries whose orderBy is no longer in the
                        // business model. This changes the area settings even when the save is
                        // refused.
                        fi.getSortDimInfos().removeIf(sdi -> (SortTypeEnum.FIELD == sdi.getSortType() || SortTypeEnum.DIMENSION == sdi.getSortType())
                                && !allFields.contains(sdi.getOrderBy()));
                    }
                }

                if (areaSetting.isRelation()) {
                    areaSetting.getRelationAreaInfo().setStoreByMDD(bmb.isMultiModel());
                }
                if (!bmb.isEnable()) {
                    invalidBizModels.add(Tuple.create(bmb.getId(), bmb.getNumber(), bmb.getNameString()));
                    isValid = false;
                } else {
                    // Once any earlier check has failed, the dimension-consistency and view-value
                    // checks are skipped for this and later areas, so only the first such problem
                    // is reported.
                    if (!areaSetting.isRelation() && isValid) {
                        boolean areEqual = regexAgreeBizModeDim(areaSetting, bmb);
                        if (!areEqual) {
                            invalidDimension.add(Tuple.create(bmb.getId(), bmb.getNumber(), bmb.getNameString()));
                            isValid = false;
                        }
                    }
                    if (areaSetting.isRelation() && isValid) {
                        BizModelBean rm = getTemplateMemberService().getRelationModel(areaSetting.getRelationAreaInfo().getRelationModel());
                        List<String> enableColFields = RelationModelBeanProvider.getEnableFieldNums(rm);
                        Map<String, BizModelFieldBean> fieldBeanMap = getFieldBeanMap(rm);
                        boolean areEqual = regexAgreeRelationDim(areaSetting, enableColFields, fieldBeanMap);
                        if (!areEqual) {
                            invalidDimension.add(Tuple.create(rm.getId(), rm.getNumber(), rm.getNameString()));
                            isValid = false;
                        }
                    }
                }
                if (isValid) {
                    String avCheckMsg = TemplateProcessHelper.checkAreaViewValue(new ArrayList(areaSetting.getAreaViewpointmembentry()), bmb, DataAreaUsageEnum.EDIT == areaSetting.getUsage());
                    if(StringUtils.isNotEmpty(avCheckMsg)) {
                        getView().showErrorNotification(avCheckMsg);
                        isValid = false;
                    }
                }
            }
        }
        if (!areas_invalidAVP.isEmpty()) {
            // The set of area ranges fills the %s placeholder.
            msg = ResManager.loadKDString("数据区域%s中未设置区域隐藏维成员，请设置完整后再保存。", "AbstractTemplateProcessPlugin_28",
                    "epm-emr-formplugin", areas_invalidAVP);
            getView().showErrorNotification(msg);
        }
        if (!invalidBizModels.isEmpty()) {
            msg = ResManager.loadKDString("业务模型必须为“启用”状态，对应的报表模板才能保存。业务模型%s状态为禁用，请先启用。", "AbstractTemplateProcessPlugin_30",
                    "epm-emr-formplugin", invalidBizModels.stream().map(e -> e.p3).collect(Collectors.toSet()));
            getView().showErrorNotification(msg);
        }
        if (!invalidDimension.isEmpty()) {
            msg = ResManager.loadKDString("当前模板内业务模型%s的字段在与模型管理中不一致，不允许保存。", "AbstractTemplateProcessPlugin_55", "epm-emr-formplugin", invalidDimension.stream().map(e -> e.p3).collect(Collectors.toSet()));
            getView().showErrorNotification(msg);
        }
        boolean catalogExist = QueryServiceHelper.exists((String) getFormCustomParam("KEY_TEMPLATE_CATALOG_ENTITY"), templateBaseInfo.getTemplatecatalogId());
        if (!catalogExist) {
            msg = ResManager.loadKDString("模板分类不存在，请重新选择后再保存。", "AbstractTemplateProcessPlugin_31", "epm-emr-formplugin");
            getView().showErrorNotification(msg);
            isValid = false;
        }

        // The sheet manager is serialized after sort entries were pruned, so the stored data never
        // holds the removed entries.
        String data = TemplateModelJSONUtil.toJsonSheetManager(sm);
        templateBaseInfo.addSingleTemplateSheet((String) getMultiSheetTemplateModel().getSheetNames().get(0));
        templateBaseInfo.setData(data);
        templateBaseInfo.setSpreadJson(spreadserial);
        templateBaseInfo.setTemplatetype(getTemplateShowType(sm));
        getMultiSheetTemplateModel().setTemplateBaseInfo(templateBaseInfo);
        return isValid;
    }

    /**
     * True only when the area's viewpoint, page and row/column dimensions resolve to exactly the
     * model's dimension ids, and each dimension number also exists in the model's cube. Duplicates
     * and order are ignored by the id comparison.
     */
    private boolean regexAgreeBizModeDim(IDataAreaSetting areaSetting, BizModelBean bmb) {

        String cube = bmb.getCube();
        Set<Long> dimensions = bmb.getDimensions(true);
        Set<Long> dimSet = new HashSet<>(16);
        List<String> dimNumberList = new ArrayList<>(16);
        setDimensionListByEntry(dimSet, dimNumberList, areaSetting.getAreaViewpointmembentry());
        setDimensionListByPointEntry(dimSet, dimNumberList, areaSetting.getPagemembentry());
        setDimensionList(dimSet, dimNumberList, areaSetting.getRowColDims());
        boolean areEqual = CollectionUtils.isEqualCollection(dimensions, dimSet);
        if (areEqual) {
            for (int i = 0; i < dimNumberList.size(); i++) {
                String dimensionNum = dimNumberList.get(i);
                // One number missing from the cube rejects the whole area.
                if (!OlapServiceHelper.isExistDimension(cube, this.getModelId(), dimensionNum)) {
                    return false;
                }
            }
        }
        return areEqual;
    }

    private void setDimensionListByPointEntry(Set<Long> dimSet, List<String> dimNumberList, List<IPageDimensionEntry> pagemembentry) {
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            pagemembentry.stream().forEach(c -> {
                IDimension dimension = c.getDimension();
                addDimSet(dimSet, dimNumberList, dimension);
            });
        }
    }

    private void setDimensionListByEntry(Set<Long> dimSet, List<String> dimNumberList, List<IViewPointDimensionEntry> areaViewpointmembentry) {
        if (CollectionUtils.isNotEmpty(areaViewpointmembentry)) {
            areaViewpointmembentry.stream().forEach(c -> {
                IDimension dimension = c.getDimension();
                addDimSet(dimSet, dimNumberList, dimension);
            });
        }
    }

    private void addDimSet(Set<Long> dimSet, List<String> dimNumberList, IDimension dimension) {
        if (dimension != null) {
            // The number is recorded before lookup, so a dimension that cannot be resolved to an
            // id is still checked against the cube.
            dimNumberList.add(dimension.getNumber());
            dimension = getDimByNumber(dimension.getNumber());
            if (dimension != null) {
                dimSet.add(dimension.getId());
            }
        }
    }

    private void setDimensionList(Set<Long> dimSet, List<String> dimNumberList, List<String> pageDims) {
        if (CollectionUtils.isNotEmpty(pageDims)) {
            pageDims.forEach(dimNumber -> {
                IDimension dimension = getDimByNumber(dimNumber);
                dimNumberList.add(dimNumber);
                if (dimension != null) {
                    dimSet.add(dimension.getId());
                }
            });
        }
    }


    /**
     * 监测业务模型维度与区域行列维度的一致性
     */
    private boolean regexAgreeRelationDim(IDataAreaSetting areaSetting, List<String> colFields, Map<String, BizModelFieldBean> fieldBeanMap) {
        // A relation model with no enabled fields never matches, so such an area cannot be saved.
        if (CollectionUtils.isEmpty(colFields)) {
            return false;
        }
        List<String> newColFields = new ArrayList<>(colFields.size());
        newColFields = filterBaseData(colFields, fieldBeanMap, newColFields);

        // Compared as sets, so column order and repeated fields do not matter.
        return CollectionUtils.isEqualCollection(new HashSet<>(areaSetting.getSelectFields(false)), new HashSet<>(newColFields)) ;
    }

    /**
     * Removes basic-data relation fields and route dimensions from the enabled fields. Fields
     * without a bean are kept. Example: enabled [a, b, c] with b of type BASICDATA gives [a, c].
     * With an empty bean map the input list itself is returned unfiltered.
     */
    private static List<String> filterBaseData(List<String> colFields, Map<String, BizModelFieldBean> fieldBeanMap, List<String> newColFields) {
        if(MapUtils.isNotEmpty(fieldBeanMap)){
            for (int i = 0; i < colFields.size(); i++) {
                String number = colFields.get(i);
                BizModelFieldBean fieldBean = fieldBeanMap.getOrDefault(number, null);
                if(fieldBean != null) {
                    if(!(RelationTypeEnum.BASICDATA == fieldBean.getRelationType() || DomainProvider.isFromRouteDims(fieldBean))){
                        newColFields.add(number);
                    }
                } else {
                    newColFields.add(number);
                }
            }
        } else {
            newColFields = colFields;
        }
        return newColFields;
    }

    /**
     * 根据输入的数据保存模版
     */
    protected void saveMultiSheetTemplateModel() {
        T templateBaseInfo = getTemplateBaseInfo();
        ISheetManager ism = getSheetManager();

        //添加实体模型的引用记录
        List<TemplateMemberQuote> quotes = getTemplateService().buildMemberQuote(getTemplateModel(), ism);

        // Checked before saving, because afterwards the record always exists; the flag tells the
        // log whether this was an add or a change.
        boolean isAdd = !QueryServiceHelper.exists(templateBaseInfo.getDataEntityNumber(),
                templateBaseInfo.getId());

        //开启事物分别插入模版实体和模版成员实体记录
        try (TXHandle required = TX.required("saveTemplateModel")) {
            try {
                // Page and view entries are reset only for serialization and put back after the
                // template is stored, so the saved data differs from the model kept in memory.
                Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> pvs = TemplateProcessHelper.resetPageViewsBeforeSave(ism);
                templateBaseInfo.setData(TemplateModelJSONUtil.toJsonSheetManager(ism));
                getTemplateService().saveTemplate(templateBaseInfo, quotes);
                TemplateProcessHelper.restorePageViewsAfterSave(ism, pvs);
                writeSaveLog(templateBaseInfo, isAdd);
            } catch (Exception ex) {
                //事务失败
                required.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        }

    }

    protected void afterSaveMultiSheetTemplateModel() {

        // Runs only after a successful save.
        cacheMultiSheetTemplateModel(true);

        getView().setEnable(Boolean.TRUE, "btn_component");
    }


    @Override
    public void cellClick(SpreadSelector selector) {

        super.cellClick(selector);

        // Clicks on the row or column spreads are passed to the base class only.
        if (getSpreadKey().equals(selector.getSource())) {

            String pageCache = getPageCache().get("selectArea");

            // Area picking is active only while the page cache flag is the exact string "true".
            if ("true".equals(pageCache)) {

                selectArea(selector);
            }

            //单个单元格选中时状态栏显示
            if (!selector.isMultiSelectCells()) {

                setReportStatusBar();
            }
        }

    }

    protected void setReportStatusBar() {

        StatusBarModel statusBarModel = new StatusBarModel();

        // The status bar describes the top-left cell of the selection.
        CellInfo cellInfo = new CellInfo(this.getSelectorStartRow(), this.getSelectorStartCol(),
                this.getSheetManager(), new ReportContext(this.getModelId(), getBizDomainId()), false);

        statusBarModel.setCellNameStr(cellInfo.getRCDimMemberMessage());

        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        CellUpdateStrategyFactory.getStrategy(this, cellValueEvent).updateCell();
        // Marks the page changed after whichever update strategy applies.
        this.setDataChanged(true);
    }

    @Override
    public void afterMulUpdateCellValue(boolean isRow) {
        //选区操作后自动划分浮动区域
        if (this.isEditDataArea()) {
            // Relation areas get no automatic float split; the change is only recorded and cached.
            if(isEditRelation()){
                this.setDataChanged(true);
                cacheSheetManager();
            }else{
                autoGenerateFloatArea(isRow, true);
            }
        }

    }

    /**
     * c is an absolute sheet column, while column headers are indexed from the area's first
     * column. Example: area starting at column 3 with c = 5 reads header 2. A null header leaves
     * the scopes unchanged.
     */
    public void clearScopeSetting(IDataAreaSetting areaSetting, int c) {
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());
        IHeaderInfo hi = (IHeaderInfo) areaSetting.getColHeaders().get(c - cellArea.getC());
        RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
        if (hi != null) {
            ri.getFieldScopes().remove((hi).getNumber());
            cacheSheetManager();
            setDataChanged(true);
        }
    }

    /*
     * 多区域设置使用
     * */
    public String getActiveDataArea() {
        return getPageCache().get("activeDataArea");
    }

    /**
     * 由于有多区域引用，因此数据区缓存在pageCache里边，设置缓存
     */
    public void setActiveDataArea(String area) {
        getPageCache().put("activeDataArea", area);
    }

    private IDataAreaSetting multiAreaSetting = null;

    /**
     * 在多区域设置时，获取在当前栏选中的单元格涉及的数据区域
     */
    public IDataAreaSetting getMultiAreaSetting() {
        // Resolved once per plugin instance and then reused. A null result is not kept, so the
        // lookup runs again on the next call.
        if (multiAreaSetting == null) {
            String dataArea = getActiveDataArea();
            // Without a stored active area, the current selection stands in only while a data area
            // is being edited.
            if (StringUtils.isEmpty(dataArea) && isEditDataArea()) {
                dataArea = getSpreadSelector(this.getSpreadKey()).getRect();
            }
            List<IDataAreaSetting> iDataAreaSettings = TemplateProcessHelper.getListOverlapAreaRange(dataArea,
                    this.getSheetManager().getAreaRanges());
            if (CollectionUtils.isNotEmpty(iDataAreaSettings)) {
                // When several areas overlap, the first one returned is used.
                multiAreaSetting = iDataAreaSettings.get(0);
            }
        }
        return multiAreaSetting;
    }

    /*
     * 判断选中的区域是否涉及到多个数据区域
     * RA区域设置时，由于可能选中了普通数据区域，因此使用
     * */
    public List<IDataAreaSetting> getMultiAreaSettingsBySelect() {
        // May return several areas, including plain data areas caught in the selection.
        return TemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector(this.getSpreadKey()).getRect(),
                this.getSheetManager().getAreaRanges());
    }

    @Override
    public String getSpreadKey() {
        return RegionPositionEnum.MIDDLE_SPREAD.getCode();
    }

    public String getColSpreadKey() {
        return RegionPositionEnum.COL_SPREAD.getCode();
    }

    public String getRowSpreadKey() {
        return RegionPositionEnum.ROW_SPREAD.getCode();
    }

    private ISpreadContainer colSpreadContainer = null;

    public ISpreadContainer getColSpreadContainer() {

        // Created on first use and reused afterwards.
        if (colSpreadContainer == null) {

            colSpreadContainer = new SpreadContainer(this.getView(), this.getColSpreadKey());
        }

        return colSpreadContainer;
    }

    private ISpreadContainer rowSpreadContainer = null;

    private boolean clearFloatMemberSetting;

}
