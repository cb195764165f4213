/*
 * Runs the form in which a user lays out one data area of a template: choosing a business model,
 * then arranging its dimensions or fields into view, page and row/column panels by dragging,
 * ticking and picking members, and handing the result back to the parent form. The working layout
 * is a map of AreaElementInfo keyed by element sign. It is serialized into the page cache and
 * mirrored in a field, and initPage rebuilds the dynamic Page from it after every change. Sign
 * suffixes ("!cb", "!cb!move", "!vector", "!ismetric") tell click, change and drop handlers which
 * control fired, and helpers strip them to reach the underlying info. On the confirm operation,
 * fillBackValidate checks the layout, getReturnDataArea writes it into a new or existing
 * IDataAreaSetting, and the JSON result goes to the parent view.
 */
package kd.epm.emr.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.VectorElement;
import kd.epm.epbs.business.page.model.util.DragUtil;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 模板单元格区域选择
 */
public class TemplateAreaDesignPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T> implements BeforeF7SelectListener, DynamicPage, EpbsBaseFunction, ITemplateConstant {

    /**
     * Keys of the two buttons registered for clicks; click only special-cases SETMETRICS, so these
     * keys fall through to the element lookup, which finds no info for them.
     */
    private static final String BTN_CONFIRM = "btn_confirm";
    private static final String BTN_CANCEL = "btn_cancel";

    /**
     * SETMETRICS is the button that opens the metric field list; ALL is the page cache key that
     * holds the whole serialized element-info map.
     */
    private static final String SETMETRICS = "setmetrics";
    private static final String ALL = "allPoint";

    /**
     * Suffixes joined to an element sign with SEPARATOR_SIGN: "X!cb" is the filter-dimension
     * checkbox, "X!cb!move" the batch-move checkbox, "X!vector" the link icon. Because "X!cb!move"
     * does not end with "!cb", isCheckBox and isCheckBoxBatchMove never both match one sign.
     */
    private static final String CHECK_BOX_SIGN = "cb";
    private static final String CHECK_BOX_SIGN_BATCHMOVE = "move";
    private static final String VECTOR_SIGN = "vector";
    private static final String SEPARATOR_SIGN = "!";

    /**
     * Panel signs double as AreaElementInfo.getPanel values and as keys of
     * groupAreaElementInfosByPanel; ALLPANELS lets a drop handler tell a whole panel from a single
     * element.
     */
    private static final String VIEWPANEL_SIGN = "viewpanel";
    private static final String PAGEPANEL_SIGN = "pagepanel";
    private static final String RANKPANEL_SIGN = "rankpanel";
    private static final String[] ALLPANELS = {VIEWPANEL_SIGN, PAGEPANEL_SIGN, RANKPANEL_SIGN};

    protected static final String BIZMODEL = "bizmodel";
    /**
     * Keys of the form's own fields; USAGE maps to DataAreaUsageEnum and STYLETYPE to a
     * StyleTypeEnum code.
     */
    protected static final String STYLETYPE = "styletype";      // 样式类型
    protected static final String TYPE = "type";
    protected static final String ISEXTMULTI = "isextmulti";
    protected static final String USAGE = "usage";
    public static final String CONFIRM = "confirm";

    /**
     * Fore colour given to link icons of row/column elements that are currently filter dimensions.
     */
    protected static final String FILTERDIM_BACKCOLOR = "#8594f0";
    protected static final String COMMONPAGEDIM_BACKCOLOR = "#40bd6e";

    /**
     * MEMBER_LIST is the key inside an AreaElementInfo that holds a Base64-serialized
     * MultiF7Result (member pick) or IScopeInfo (field scope); SETCOMMONDIM is only hidden in
     * afterBindData.
     */
    public static final String MEMBER_LIST = "memberList";
    public static final String SETCOMMONDIM = "setcommondim";

    public static final String CACHE_SELECTED_METRICS = "CACHE_SELECTED_METRICS";

    /**
     * Callback id of the confirmation shown when an existing area switches to the cross-report
     * style; BIZMODELMETRICS is the page cache key of the business model's metric numbers.
     */
    public static final String CONFIRM_LIST2TABLE = "CONFIRM_LIST2TABLE";
    protected static final String BIZMODELMETRICS = "bizmodelmetrics";

    /**
     * Element controls are built at run time rather than declared, so their click listeners are
     * added here from the stored Page whenever one exists; the business model field also gets the
     * F7 filter of beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_CONFIRM, BTN_CANCEL, SETMETRICS, SETCOMMONDIM);
        BasedataEdit bizmodel = (BasedataEdit) getControl(BIZMODEL);
        bizmodel.addBeforeF7SelectListener(this);
        Page page = getPage(this.getView());
        if (page != null) {
            initAreaValueOrListener(page, true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The optional "area" custom parameter pre-fills the cell range; for an existing area it
        // is also the key used later to find the setting in the sheet manager.
        String area = (String) this.getFormCustomParam("area");
        if (StringUtils.isNotEmpty(area)) {
            this.getModel().setValue("area", area);
        }
        // Counts as existing only when the form was opened for an existing area and a setting with
        // that range was actually found.
        boolean existingArea = !this.isNewArea() && this.getDataAreaSetting() != null;
        if (existingArea) {
            this.getModel().setValue(USAGE, this.getDataAreaSetting().getUsage().getValue());
            if(null != this.getDataAreaSetting().getStyleType()){
                this.getModel().setValue(STYLETYPE, this.getDataAreaSetting().getStyleType().getCode());
            }
            // Relation metrics are stored twice, once as the original and once as the working
            // copy, so isRowColSettingChanged can compare them at confirm time.
            if (this.getDataAreaSetting().isRelation()) {
                List<String> metrics = getDataAreaSetting().getRelationAreaInfo().getMetrics();
                this.cacheMetrics(metrics, true);
                this.cacheMetrics(metrics, false);
            }
        }
        // Without a resolvable business model no page is built at all; the user must pick one,
        // which triggers propertyChanged and refreshPage(true).
        if (this.initBizModel()) {
            this.refreshPage(false);
            if (existingArea) {
                // The snapshot is taken after refreshPage has filled the map, and only for
                // existing areas, so a new area never reports a change through
                // isRowColSettingChanged.
                this.getPageCache().put("originSetting", this.toByteSerialized(this.getAreaElementInfos()));
            }
        }
    }

    /**
     * An existing area keeps its range and business model locked, since the returned setting is
     * matched by the original range.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!this.isNewArea()) {
            this.getView().setEnable(false, "area", "bizmodel");
        }
        hideShowSetMetrics();

        this.getView().setVisible(false, SETCOMMONDIM);
    }

    /**
     * Takes the business model id from the field or the "BizModelId" custom parameter (see
     * getBizModelId); failing that, looks it up by the existing setting's business model number in
     * the model cache. Returns false when neither yields an id, leaving the field empty.
     */
    protected boolean initBizModel() {
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            IDataAreaSetting dsa = this.getDataAreaSetting();
            if (dsa != null) {
                if (StringUtils.isNotEmpty(dsa.getBizModelNum())) {
                    BizModelBean bizModelBean = EmrModelCacheHelper.get(this.getModelId()).getBizModelByNum(dsa.getBizModelNum());
                    if (bizModelBean != null) {
                        bizModelId = bizModelBean.getId();
                    }
                }
            }
        }
        if (IDUtils.isNotNull(bizModelId)) {
            this.getModel().setValue(BIZMODEL, bizModelId);
            return true;
        }
        return false;
    }

    /**
     * With isClear true, cached element infos and their control values are dropped first, so
     * addArea finds an empty map and reloads from the setting or the defaults; with false, the
     * cached layout is simply rendered again.
     */
    public void refreshPage(boolean isClear) {
        if (isClear) {
            this.clearCacheAreaElementInfos();
        }
        this.initPage();
    }

    /**
     * Order matters: move-checkbox states are read from the old controls before the page is
     * replaced, the areas are built and rendered, values are pushed into the new controls, and
     * updateRankPanelVector then restores the saved checkbox states and link icon styles.
     */
    public void initPage() {
        Page page = new Page();
        page.setChangeable(true);
        this.cacheMoveCheckBox();       // 缓存可批量移动checkbox值
        addArea(page, this.getDataAreaSetting());
        commomAction(page);
        initAreaValueOrListener(page, false);
        this.updateRankPanelVector();
        this.updateMetricsVector();
    }

    /**
     * The cached map wins; only when it is empty is the layout loaded from the given setting, then
     * from another area of the same business model, then from defaults. The checkbox copies added
     * below go into these lists only, never into the cached map.
     */
    private void addArea(Page page, IDataAreaSetting dsa) {
        List<AreaElementInfo> viewAreaInfos = new ArrayList<>(16), pageAreaInfos = new ArrayList<>(16), rankAreaInfos = new ArrayList<>(16);
        boolean loadFromCache = this.getListAreaElementInfos(null, viewAreaInfos, pageAreaInfos, rankAreaInfos);
        if (!loadFromCache) {
            IDataAreaSetting loadSetting = dsa != null ? dsa : getAreaWithBizModel(getBizModelNumber());
            if (loadSetting == null) {
                this.defaultAreaDesign(viewAreaInfos, pageAreaInfos, rankAreaInfos);
            } else {
                this.loadHistoryAreaDesign(loadSetting, viewAreaInfos, pageAreaInfos, rankAreaInfos);
            }
        }
        // Batch-move copies are added before addCheckBoxElements, which passes any checkbox copy
        // through untouched and expands only the real row/column elements.
        this.addBatchMoveCheckBox(viewAreaInfos);
        this.addBatchMoveCheckBox(pageAreaInfos);
        this.addBatchMoveCheckBox(rankAreaInfos);
        this.addCheckBoxElements(pageAreaInfos, rankAreaInfos);
        this.fillElementToArea(page, VIEWPANEL_SIGN, viewAreaInfos);
        this.fillElementToArea(page, PAGEPANEL_SIGN, pageAreaInfos);
        this.fillElementToArea(page, RANKPANEL_SIGN, rankAreaInfos);
    }

    /**
     * Puts a checkbox-flagged copy in front of every info, so [A, B] becomes [A', A, B', B];
     * fillValueElement renders each copy as a batch-move box, or as a link icon in the view/page
     * panels when the sign has the filter-dimension shape.
     */
    private void addBatchMoveCheckBox(List<AreaElementInfo> infos) {
        if (CollectionUtils.isNotEmpty(infos)) {      // 维表位置可多选移动 增加checkbox
            List<AreaElementInfo> withCheckBoxes = new ArrayList<>(16);
            for (AreaElementInfo info : infos) {
                AreaElementInfo withCheckBoxInfo = this.copy(info);
                withCheckBoxInfo.setCheckBox(true);
                withCheckBoxes.add(withCheckBoxInfo);
                withCheckBoxes.add(info);
            }
            infos.clear();
            infos.addAll(withCheckBoxes);
        }
    }

    /**
     * Expands real row/column elements. In a relation model, a field without a dimension gets,
     * when it is a business model metric, a following copy flagged "ismetric" (metric icon);
     * otherwise it stands alone. Every other element gets a copy flagged "isfdim" (the "!cb"
     * filter-dimension box) and one flagged "isve" (link icon), so [A', A] becomes [A', A, A'',
     * A'''].
     */
    private void addCheckBoxElements(List<AreaElementInfo> pageAreaInfos, List<AreaElementInfo> rankAreaInfos) {
        if (CollectionUtils.isNotEmpty(rankAreaInfos)) {
            //过滤维
            Set<String> filterDimNums = pageAreaInfos.stream().filter(e -> e.isFilterDim()).map(e -> e.getNumber()).collect(Collectors.toSet());
            List<AreaElementInfo> withCheckBoxes = new ArrayList<>(16);
            boolean isRelation = this.isRelation();
            for (AreaElementInfo info : rankAreaInfos) {
                if (!info.isCheckBox()) {
                    BizModelFieldBean fieldBean;
                    if (isRelation && ((fieldBean = info.getFieldBean()) == null || fieldBean.getDimensionBean() == null)) {
                        if (getCacheBizModelMetrics().size() > 0 && getCacheBizModelMetrics().contains(info.getNumber())) {     // 维数据可勾选为报表度量
                            AreaElementInfo vectorInfo = this.copy(info);
                            withCheckBoxes.add(info);
                            vectorInfo.put("ismetric", true);
                            withCheckBoxes.add(vectorInfo);
                        } else {
                            withCheckBoxes.add(info);
                        }
                    } else {
                        AreaElementInfo withCheckBoxInfo = this.copy(info);
                        AreaElementInfo vectorInfo = this.copy(info);
                        withCheckBoxInfo.setCheckBox(true);
                        // The real info carries the filter-dimension state because the "!cb" box
                        // resolves back to this same info when initAreaValueOrListener pushes
                        // values, while the row/column text box shows the name instead.
                        info.setValue(filterDimNums.contains(info.getNumber()));
                        withCheckBoxes.add(info);
                        withCheckBoxInfo.put("isfdim", true);
                        withCheckBoxes.add(withCheckBoxInfo);
                        vectorInfo.put("isve", true);
                        withCheckBoxes.add(vectorInfo);
                    }
                } else {
                    withCheckBoxes.add(info);
                }
            }
            rankAreaInfos.clear();
            rankAreaInfos.addAll(withCheckBoxes);
        }
    }

    /**
     * Builds a fresh info from identity data only, through the field-bean or the dimension
     * constructor; the value and any entries added with put are not passed on, so each copy gets
     * its own flags.
     */
    private AreaElementInfo copy(AreaElementInfo info) {
        return info.getFieldBean() != null ? new AreaElementInfo(info.getFieldBean(), info.getPanel(), info.isFilterDim(), info.isCommonPage(), info.getEntity()) : new AreaElementInfo(info.getName(), info.getNumber(), info.getEntity(), info.getPanel(), info.isFilterDim(), info.isCommonPage());
    }

    /**
     * Rebuilds the three panels from a saved setting. dimIds starts as every usable dimension or
     * field of the business model, and each placed element removes its id, so the final loop
     * appends whatever the setting never placed to the view panel. Example: model dims {1, 2, 3},
     * setting places 1 in page and 2 in row/column, and 3 ends up in view with its quoted default
     * member.
     */
    private void loadHistoryAreaDesign(IDataAreaSetting dsa, List<AreaElementInfo> viewAreaInfos, List<AreaElementInfo> pageAreaInfos, List<AreaElementInfo> rankAreaInfos) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        Map<String, BizModelFieldBean> fieldBeanMap = new HashMap<>(16);
        Map<String, AreaElementInfo> areaElementInfoMap = new LinkedHashMap<>(16);
        //获取业务模型设计兜底数据(获取业务模型未设置的默认值数据 未关闭的维度+字段)
        BizModelBean bizModelBean = emrModelCache.getBizModelById(this.getBizModelId());
        Set<Long> dimIds;
        // Multi-dimensional (non-extended) models track dimension ids; other models track field
        // ids from the field bean map, which stays empty for the multi-dimensional path.
        if (bizModelBean.isMultiAndNotExtModel()) {
            dimIds = new HashSet<>(bizModelBean.getDimensions(true));      // 剔除已停用维
        } else {
            fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(bizModelBean);
            dimIds = fieldBeanMap.values().stream().map(e -> e.getId()).collect(Collectors.toSet());
        }
        // 视图维
        for (IViewPointDimensionEntry v : dsa.getAreaViewpointmembentry()) {
            MultiF7Result multiF7Result = this.exchangeMultiF7Result(v);
            if (dsa.isRelation()) {
                // Relation view fields that hold a scope instead of a member show the scope's
                // readable text and keep the scope itself serialized under MEMBER_LIST.
                AreaElementInfo info = this.addSingleElement(fieldBeanMap, v.getNumber(), false, viewAreaInfos, areaElementInfoMap, VIEWPANEL_SIGN, dimIds, multiF7Result, false); // 添加视图维区域
                if (info != null && v.getFieldScope() != null) {
                    IScopeInfo scopeInfo = CondFilterHelper.getFieldScope(v.getNumber(), v.getFieldScope());
                    // 字段直接显示描述非id
                    info.setValue(CondFilterHelper.transScopeInfo(scopeInfo));
                    info.put(MEMBER_LIST, SerializationUtils.serializeToBase64(scopeInfo));
                }
            } else {
                this.addSingleMDimElement(viewAreaInfos, emrModelCache.getMemberTreeModelByDimensionNumber(v.getDimension().getNumber()), emrModelCache.getDimension(v.getDimension().getNumber()), areaElementInfoMap, VIEWPANEL_SIGN, false, false, dimIds, multiF7Result);
            }
        }
        // 页面维
        for (IPageDimensionEntry p : dsa.getPagemembentry()) {
            MultiF7Result multiF7Result = this.exchangeMultiF7Result(p);
            if (dsa.isRelation()) {
                this.addSingleElement(fieldBeanMap, p.getNumber(), p.isCommon(), pageAreaInfos, areaElementInfoMap, PAGEPANEL_SIGN, dimIds, multiF7Result, p.isFilterDim());
            } else {
                this.addSingleMDimElement(pageAreaInfos, emrModelCache.getMemberTreeModelByDimensionNumber(p.getDimension().getNumber()), emrModelCache.getDimension(p.getDimension().getNumber()), areaElementInfoMap, PAGEPANEL_SIGN, p.isCommon(), p.isFilterDim(), dimIds, multiF7Result);
            }
        }

        //行列维
        List<String> cols = dsa.isRelation() ? dsa.getRelationAreaInfo().getRowColFields() : dsa.getRowColDims();
        // Row/column elements get no member selection, hence the null MultiF7Result.
        for (String number : cols) {
            if (dsa.isRelation()) {
                this.addSingleElement(fieldBeanMap, number, false, rankAreaInfos, areaElementInfoMap, RANKPANEL_SIGN, dimIds, null, false);
            } else {
                this.addSingleMDimElement(rankAreaInfos, emrModelCache.getMemberTreeModelByDimensionNumber(number), emrModelCache.getDimension(number), areaElementInfoMap, RANKPANEL_SIGN, false, false, dimIds, null);
            }
        }

        if (CollectionUtils.isNotEmpty(dimIds)) {
            // Iterates over a copy because the multi-dimensional branch removes ids from dimIds
            // inside the loop, which would break iteration over the live set.
            for (Long dimId : new HashSet<>(dimIds)) {
                // 模型维添加到视图维
                if (dsa.isRelation()) {
                    // Leftover relation fields go to the view panel with no member and no id
                    // tracking.
                    this.addSingleElement(fieldBeanMap, RelationModelBeanProvider.getFieldIdToNumMap(bizModelBean).get(dimId), false, viewAreaInfos, areaElementInfoMap, VIEWPANEL_SIGN, null, null, false);
                } else {
                    this.addSingleMDimElement(viewAreaInfos, emrModelCache.getMemberTreeModelByDimensionId(dimId), (DimensionBean) emrModelCache.getDimensionById(dimId), areaElementInfoMap, VIEWPANEL_SIGN, false, false, dimIds, this.getDefDimMember(dsa, dimId));
                }
            }
        }
        // Only the original infos reach the cache here; the checkbox copies added later by addArea
        // stay in the panel lists.
        this.cacheAreaElementInfos(areaElementInfoMap);

        //样式类型
        if(null != dsa.getStyleType()){
            // Restoring the saved style also applies setEnableStyleType, which leaves the style
            // editable only for relation models.
            this.getModel().setValue(STYLETYPE, dsa.getStyleType().getCode());
            this.setEnableStyleType();
        }
    }

    /**
     * Looks up the template member quote of use type VIEW for this model, template, dimension and
     * area range, and turns the first row's member into a one-member view selection. Returns null
     * when no quote row exists, leaving the element empty.
     */
    private MultiF7Result getDefDimMember(IDataAreaSetting dsa, Long dimId) {
        if (dsa != null && (IDUtils.isNotNull(dimId))) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId())
                    .and("template", "=", Long.valueOf(this.getTemplateBaseInfo().getId()))
                    .and("dimension", "=", dimId)
                    .and("usetype", "=", QuoteUseTypeEnum.VIEW.getValue())
                    .and("dataRange", "=", dsa.getAreaRange());
            DynamicObjectCollection col = TemplateMemberQuoteServiceImpl.getInstance().queryTemplateMemberQuote("emr_tplmemberquote", qFilter);
            if(CollectionUtils.isNotEmpty(col)) {
                Long memId = col.get(0).getLong("member");
                IViewPointDimensionEntry vpe = new DefaultViewPointDimensionEntry();
                DimensionBean dimBean = (DimensionBean) this.getModelCache().getDimensionById(dimId);
                IDimension dimension = new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber());
                vpe.setDimension(dimension);
                MemberBean memBean = EmrMemberCacheHelper.get(this.getModelId(), dimId).getMember(memId);
                IDimensionMember member = new DefaultDimMember(memBean.getId(), memBean.getNameString(), memBean.getNumber());
                member.setViewId(memBean.getViewId());

                vpe.setMember(member);
                return exchangeMultiF7Result(vpe);
            }
        }

        return null;
    }

    /**
     * A view entry yields a single-member result in the member's view, and only when both
     * dimension and member are set; a page entry yields all its members in the entry's view. Any
     * other entry type gives null, meaning no preset value.
     */
    private MultiF7Result exchangeMultiF7Result(IBaseEntry baseEntry) {
        MultiF7Result f7Result = null;
        // 解析视图or页面维度
        if (baseEntry instanceof IViewPointDimensionEntry) {
            IViewPointDimensionEntry vpde = (IViewPointDimensionEntry) baseEntry;
            IDimension dimension = vpde.getDimension();
            IDimensionMember member = vpde.getMember();
            if (dimension != null && member != null) {
                // Dimension and member are completed from the model before conversion, so the
                // selection carries full ids, names and view data.
                this.fillIDimension(dimension);
                this.fillIDimensionMember(dimension, member);
                f7Result = new MultiF7Result(member.getViewId(), member.getViewNumber());
                f7Result.setSelectedMemberList(Collections.singletonList(this.dimMemToEpbsSelMember(member, dimension)));
            }
        } else if (baseEntry instanceof IPageDimensionEntry) {
            IPageDimensionEntry pde = (IPageDimensionEntry) baseEntry;
            IDimension dimension = pde.getDimension();
            f7Result = new MultiF7Result(pde.getViewId(), pde.getViewNumber());
            this.fillIDimension(dimension);
            List<EpbsSelectedMember> memberList = new ArrayList<>(16);
            for (IDimensionMember member : pde.getMembers()) {
                this.fillIDimensionMember(dimension, member);
                memberList.add(this.dimMemToEpbsSelMember(member, dimension));
            }
            f7Result.setSelectedMemberList(memberList);
        }
        return f7Result;
    }

    private void fillIDimensionMember(IDimension dimension, IDimensionMember member) {
        TemplateServiceImpl.fillIDimensionMember(this.getModelId(), dimension, member);
    }

    private void fillIDimension(IDimension dimension) {
        TemplateServiceImpl.fillIDimension(this.getModelId(), dimension);
    }

    /**
     * Converts a template member into the F7 selection form. A member defined by a property value
     * takes its identity from the property: with a filter condition the id is the property id and
     * the name the property's name; without one the id, number and name come from the property
     * value. If the property is not in the cache, only dimension, view, scope, parent and type are
     * set.
     */
    private EpbsSelectedMember dimMemToEpbsSelMember(IDimensionMember member, IDimension dimension) {
        EpbsSelectedMember selectedMember = new EpbsSelectedMember();
        selectedMember.setDimId(dimension.getId());
        selectedMember.setDimName(dimension.getName());
        selectedMember.setViewId(IDUtils.toLong(member.getViewId()));
        selectedMember.setViewNumber(member.getViewNumber());
        selectedMember.setScope(member.getScope());
        selectedMember.setParentNumber(member.getParentNum());
        selectedMember.setType(member.getType());
        PropertyValueEntry pv;
        if ((pv = member.getPropertyValue()) != null && IDUtils.isNotNull(pv.getPropId())) {
            EpbsPropCache propCache = EpbsPropCacheHelper.get(getModelId(), selectedMember.getDimId());
            PropBean prop = propCache.getProp(pv.getPropId());
            if (prop != null) {
                selectedMember.setPropId(prop.getId());
                selectedMember.setPropType(prop.getPropType().getValue());
                if (StringUtils.isNotEmpty(pv.getFilterCondition())) {
                    selectedMember.setId(pv.getPropId());
                    selectedMember.setFilterCondition(pv.getFilterCondition());
                    selectedMember.setName(prop.getNameString());
                } else {
                    selectedMember.setId(pv.getId());
                    IPropValue propValue = prop.getPropValue(pv.getId());
                    if (propValue != null) {
                        selectedMember.setNumber(propValue.getNumber());
                        selectedMember.setName(propValue.getNameString());
                    }
                }
            }
        } else {
            selectedMember.setId(member.getId());
            selectedMember.setNumber(member.getNumber());
            selectedMember.setName(member.getName());
        }
        return selectedMember;
    }

    /**
     * A non-null cache means a multi-dimensional model, where numbers are dimension numbers; null
     * means a relation model, where they are field numbers. Each common page dimension inherits
     * its common/filter flags and members from another area, or falls back to the defaults of
     * inheritCommonPage.
     */
    private void loadCommonPages(List<String> commonPageDims, List<AreaElementInfo> pageAreaInfos, EmrModelCache emrModelCache, Map<String, AreaElementInfo> areaElementInfoMap, Set<Long> dimIds) {
        //主动添加公共页面维
        List<IDataAreaSetting> ranges = this.getAreaRanges();
        if (emrModelCache != null) {
            commonPageDims.forEach(c -> {
                DimensionBean dimBean = emrModelCache.getDimension(c);
                if (dimBean != null) {
                    Tuple<Boolean, Boolean, MultiF7Result> inherited = inheritCommonPage(c, false, ranges);
                    this.addSingleMDimElement(pageAreaInfos, emrModelCache.getMemberTreeModelByDimensionId(dimBean.getId()), dimBean, areaElementInfoMap, PAGEPANEL_SIGN, inherited.p1, inherited.p2, dimIds, inherited.p3);
                }
            });
        } else {
            BizModelBean modelBean = this.getRelationModel(this.getBizModelId());
            Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(modelBean);
            commonPageDims.forEach(c -> {
                // For newly created fields the business model number takes part in matching, since
                // such fields exist only in their own model.
                boolean isNewCreateField = BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(fieldBeanMap.get(c).getCreateType());
                Tuple<Boolean, Boolean, MultiF7Result> inherited = inheritCommonPage(c, isNewCreateField, ranges);
                this.addSingleElement(fieldBeanMap, c, inherited.p1, pageAreaInfos, areaElementInfoMap, PAGEPANEL_SIGN, null, inherited.p3, inherited.p2);
            });
        }
    }

    /**
     * Scans the loaded areas and their page entries in order and returns the first entry that is
     * common or filter, has the same number and the same business model number. That number is set
     * only for NEW_FIELD fields, so other fields match only entries whose own business model
     * number is null. Otherwise returns (common, not filter) with the dimension's root default
     * member when the business model has that dimension.
     */
    private Tuple<Boolean, Boolean, MultiF7Result> inheritCommonPage(String dimOrFieldNumber, boolean isNewCreateField, List<IDataAreaSetting> areaRanges) {
        if (StringUtils.isNotEmpty(dimOrFieldNumber) && CollectionUtils.isNotEmpty(areaRanges)) {
            String bizModelNumber = isNewCreateField ? getBizModelNumber() : null;
            for (IDataAreaSetting as : areaRanges) {
                for (IPageDimensionEntry pe : as.getPagemembentry()) {
                    if (pe.isCommonOrFilterDim() && dimOrFieldNumber.equals(pe.isRelationField() ? pe.getNumber() : pe.getDimension().getNumber()) && StringUtils.equals(bizModelNumber, pe.getBizModelNum())) {
                        return Tuple.create(pe.isCommon(), pe.isFilterDim(), this.exchangeMultiF7Result(pe));
                    }
                }
            }
        }
        DimensionBean dimBean = null;       // 获取维度信息 填充默认值
        BizModelBean bmb = null;
        IBizModelDim bmd = null;
        if ((bmb = this.getModelCache().getBizModelByNum(getBizModelNumber())) != null && (bmd = bmb.getBizModelDim(dimOrFieldNumber)) != null) {
            dimBean = bmd.getDimensionBean();
        }
        MultiF7Result result = dimBean != null ? this.getDefaultMember(dimOrFieldNumber, dimBean, null, true) : null;
        return Tuple.create(true, false, result);
    }

    /**
     * Builds a first layout for a business model with no saved area. Common page dimensions come
     * first. A multi-dimensional model then copies each page filter dimension into row/column and
     * puts every other dimension, except common pages and route dimensions, in view with a
     * non-root default member. A relation model puts every field that is not a common page into
     * row/column.
     */
    private void defaultAreaDesign(List<AreaElementInfo> viewAreaInfos, List<AreaElementInfo> pageAreaInfos, List<AreaElementInfo> rankAreaInfos) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        BizModelBean bizModelBean = emrModelCache.getBizModelById(this.getBizModelId());
        List<String> commonPageDims = this.defaultCommonPageDims();
        Map<String, AreaElementInfo> areaElementInfoMap = new LinkedHashMap<>(16);
        this.loadCommonPages(commonPageDims, pageAreaInfos, bizModelBean.isMultiAndNotExtModel() ? emrModelCache : null, areaElementInfoMap, null);

        if (bizModelBean.isMultiAndNotExtModel()) {
            //多维模型 行列维 默认添加所有过滤维
            pageAreaInfos.stream().filter(e -> e.isFilterDim()).forEach(info -> {
                // Filter dimensions appear in both panels: on the page with their members, and in
                // row/column without members.
                this.addSingleMDimElement(rankAreaInfos, info.getEntity(), emrModelCache.getDimension(info.getDimNumber()), areaElementInfoMap, RANKPANEL_SIGN, false, false, null, null);
            });
            //多维模型 视图维
            bizModelBean.getBizModelFieldMap().forEach((k, v) -> {
                DimensionBean dimBean = (DimensionBean) emrModelCache.getDimensionById(k);

                if (dimBean != null) {
                    if (commonPageDims.contains(dimBean.getNumber())
                            || DomainProvider.isFromRouteDims(dimBean)) {
                        return;
                    }
                    // A null field entry in the business model map gets no default member, so the
                    // view element starts empty.
                    MultiF7Result f7Result = v != null ? this.getDefaultMember(v.getNumber(), dimBean, v, false) : null;
                    this.addSingleMDimElement(viewAreaInfos, emrModelCache.getMemberTreeModelByDimensionId(dimBean.getId()), dimBean, areaElementInfoMap, VIEWPANEL_SIGN, false, false, null, f7Result);
                }
            });
        } else {
            //关系模型 行列维 默认添加所有维度字段、事务字段、事实字段、独立字段
            BizModelBean modelBean = this.getRelationModel(this.getBizModelId());
            // Fields already used as common pages are skipped below; filter-only page fields still
            // get a row/column element.
            Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(modelBean, true);
            Set<String> commPages = new HashSet<>(16);
            Set<String> filterPages = new HashSet<>(16);
            pageAreaInfos.forEach(e -> {
                if (e.isCommonPage()) {
                    commPages.add(e.getNumber());
                } else if (e.isFilterDim()) {
                    filterPages.add(e.getNumber());
                }
            });
            fieldBeanMap.keySet().forEach(fieldNum -> {
                if (commPages.contains(fieldNum)) {
                    return;
                }
                this.addSingleElement(fieldBeanMap, fieldNum, false, rankAreaInfos, areaElementInfoMap, RANKPANEL_SIGN, null, null, false);
            });
        }

        this.cacheAreaElementInfos(areaElementInfoMap);
    }

    /**
     * Adds one dimension element to the given list and to the map under its sign, storing the
     * member selection both as display text and serialized. Route dimensions are skipped and
     * return null; the caller's dimIds set loses the dimension id only when an element was added.
     */
    private static AreaElementInfo addSingleMDimElement(List<AreaElementInfo> viewAreaInfos, String entity, DimensionBean dimBean, Map<String, AreaElementInfo> areaElementInfoMap, String panel, boolean isCommonPage, boolean isFilterDim, Set<Long> dimIds, MultiF7Result multiF7Result) {
        if (DomainProvider.isFromRouteDims(dimBean)) {
            return null;
        }
        AreaElementInfo areaElementInfo = new AreaElementInfo(dimBean.getNameString(), dimBean.getNumber(), entity, panel, isFilterDim, isCommonPage);
        viewAreaInfos.add(areaElementInfo);
        areaElementInfoMap.put(areaElementInfo.getSign(), areaElementInfo);
        if (multiF7Result != null) {
            areaElementInfo.setValue(multiF7Result.toString());
            areaElementInfo.put(MEMBER_LIST, SerializationUtils.serializeToBase64(multiF7Result));
        }
        if (dimIds != null) {
            dimIds.remove(dimBean.getId());
        }
        return areaElementInfo;
    }

    /**
     * Field counterpart of addSingleMDimElement. Unknown numbers, BASICDATA relation fields and
     * route fields add nothing and return null, leaving dimIds unchanged. Only dimension-backed
     * fields get a member-tree entity.
     */
    private AreaElementInfo addSingleElement(Map<String, BizModelFieldBean> fieldBeanMap, String number, boolean isCommonPage, List<AreaElementInfo> infos, Map<String, AreaElementInfo> areaElementInfoMap, String panel, Set<Long> dimIds, MultiF7Result multiF7Result, boolean isFilterDim) {
        BizModelFieldBean fieldBean = fieldBeanMap.get(number);
        if (fieldBean != null) {
            if (RelationTypeEnum.BASICDATA == fieldBean.getRelationType() || DomainProvider.isFromRouteDims(fieldBean)) {
                return null;
            }
            String entity = null;
            if (fieldBean.getDimensionBean() != null) {
                entity = EmrModelCacheHelper.get(this.getModelId()).getMemberTreeModelByDimensionId(fieldBean.getDimensionBean().getId());
            }
            AreaElementInfo areaElementInfo = new AreaElementInfo(fieldBean, panel, isFilterDim, isCommonPage, entity);
            infos.add(areaElementInfo);
            areaElementInfoMap.put(areaElementInfo.getSign(), areaElementInfo);
            if (multiF7Result != null) {
                areaElementInfo.setValue(multiF7Result.toString());
                areaElementInfo.put(MEMBER_LIST, SerializationUtils.serializeToBase64(multiF7Result));
            }

            if (dimIds != null) {
                dimIds.remove(fieldBean.getId());
            }
            return areaElementInfo;
        } else {
            return null;
        }
    }

    /**
     * One Area per panel; element order follows list order, which is also the on-screen order.
     */
    private void fillElementToArea(Page page, String sign, List<AreaElementInfo> areaElementInfos) {
        Area area = new Area(sign);
        if (CollectionUtils.isNotEmpty(areaElementInfos)) {
            areaElementInfos.forEach(e -> {
                area.addElement(this.fillValueElement(e, sign));
            });
        }
        page.addArea(area);
    }

    /**
     * Works in two modes. With isListener true (registerListener) it only collects the keys of
     * every view and page element and every link icon for click listeners. Otherwise it writes
     * each resolvable element's value inside beginInit/endInit, the pattern used throughout here
     * to set values without treating them as user edits, and attaches hover tips to icons.
     */
    private void initAreaValueOrListener(Page page, boolean isListener) {
        List<Area> areaList = page.getAreaList();
        List<String> elementListenerList = new ArrayList<>(16);
        this.getModel().beginInit();
        IFormView view = this.getView();
        Map<String, AreaElementInfo> elementInfos = this.getAreaElementInfos();
        List<String> elementSigns = new ArrayList<>(16);
        areaList.forEach(area -> {
            String sign = area.getSign();
            area.getElementListList().forEach(element -> {
                String elementSign = element.getSign();
                boolean isCheckBox = element instanceof CheckBox;
                // Stripping "!cb" makes the filter-dimension box resolve to its field's info; link
                // icons, metric icons and move boxes keep their suffix, find no info and fall to
                // the else branch.
                AreaElementInfo areaElementInfo = elementInfos.get(this.withOutCheckBox(elementSign));
                if (!isListener) {
                    if (areaElementInfo != null) {
                        String value = areaElementInfo.getValue() != null ? areaElementInfo.getValue().toString() : null;
                        //行列维字段（维度字段、事务字段、事实字段、独立字段）init控件 只显示描述 id 不显示给用户
                        if (RANKPANEL_SIGN.equals(sign) && elementSign.equals(areaElementInfo.getSign()) && !isCheckBox) {
                            // Row/column text boxes show the element name; the "!cb" box shares
                            // this info but is excluded by the isCheckBox test, so it receives the
                            // boolean value set in addCheckBoxElements.
                            value = areaElementInfo.getName();
                        }
                        this.setValue(elementSign, value, false);
                        elementSigns.add(elementSign);
                    } else {
                        if (element instanceof VectorElement) {
                            if (elementSign.endsWith(SEPARATOR_SIGN + "ismetric")) {
                                ((Vector) view.getControl(elementSign)).addTips(this.getVectorTip("ismetric"));
                            }
                            //填充联动tips
                            if (PAGEPANEL_SIGN.equals(sign)) {
                                ((Vector) view.getControl(elementSign)).addTips(this.getVectorTip(PAGEPANEL_SIGN));
                            }
                            elementSigns.add(elementSign);
                        }
                    }
                } else {
                    //添加点击事件（页面维、视图维、联动向量）
                    if (PAGEPANEL_SIGN.equals(sign) || VIEWPANEL_SIGN.equals(sign) || element instanceof VectorElement) {
                        elementListenerList.add(elementSign);
                    }
                }
            });
        });
        this.getModel().endInit();
        // The page is stored and controls refreshed only when something was written, so a
        // listener-only pass never touches the view.
        if (CollectionUtils.isNotEmpty(elementSigns)) {
            this.setPage(this.getView(), page);
            elementSigns.forEach(e -> view.updateView(e));
        }
        if (!elementListenerList.isEmpty()) {
            this.addClickListeners(elementListenerList.stream().toArray(String[]::new));
        }
    }

    /**
     * Drag and drop flags are set after updatePage, on the controls it has just rendered.
     */
    private void commomAction(Page page) {
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.allDrag(page);
    }

    /**
     * Every panel and every element except move boxes accepts drops. Dragging is denied to "!cb"
     * boxes, move boxes, and elements whose info is a filter dimension by number; signs with no
     * direct info, such as icon signs, stay draggable.
     */
    private void allDrag(Page page) {
        IFormView view = this.getView();
        Map<String, AreaElementInfo> elementInfos = this.getAreaElementInfos();
        Set<String> filterDimNums = elementInfos.values().stream().filter(e -> e.isFilterDim()).map(e -> e.getNumber()).collect(Collectors.toSet());
        page.getAreaList().forEach(a -> {
            view.getControl(a.getSign()).setDroppable(true);
            a.getElementListList().forEach(e -> {
                String sign = e.getSign();
                //移动区域复选框不开启拖动
                if (!isCheckBoxBatchMove(sign)) {
                    view.getControl(sign).setDroppable(true);
                }
                AreaElementInfo info = elementInfos.get(sign);
                if (!isCheckBox(sign) && (info == null || !filterDimNums.contains(info.getNumber())) && !isCheckBoxBatchMove(sign)) {
                    view.getControl(sign).setDraggable(true);
                }
            });
        });
    }

    /**
     * Restricts the business model list to the current model, to records whose enable value is not
     * "2", and to the current business domain.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (BIZMODEL.equals(name)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(new QFilter("model", "=", this.getModelId())
                    .and(new QFilter("enable", "!=", "2"))
                    .and(new QFilter("businessdomainid", "=", this.getBizDomainId())));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // On Yes the area is flagged for reset, so handlePageDataAndClose reports isResetArea
            // true, and the style becomes cross report without running the style change handling
            // again. On No only the metric button visibility is re-evaluated, since
            // propertyChanged had already put the old style back before asking.
            case CONFIRM_LIST2TABLE:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    resetArea(true);
                    this.getModel().beginInit();
                    this.getModel().setValue(STYLETYPE, StyleTypeEnum.CROSSREPORT.getCode());
                    this.getModel().endInit();
                    this.getView().updateView(STYLETYPE);
                    this.updateMetricsVector();
                } else {
                    hideShowSetMetrics();
                }
        }
    }

    /**
     * Handles two kinds of return. "CALLBACK_SETMETRICS" comes from the metric list. Any other
     * action id is an element sign, passed as callback id by showFormDimF7 or
     * showFormFieldScopeSetting, and carries either a MultiF7Result from the member F7 or a Base64
     * map holding "fieldbeanscope" from the field setting form.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if ("CALLBACK_SETMETRICS".equals(actionId)) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isNotEmpty(col)) {
                    this.accomplishSelectedRowInfo(col);
                    // The picked metrics are kept only under the cross-report style; under any
                    // other style the selection is dropped, although the page is still refreshed.
                    if (StyleTypeEnum.CROSSREPORT.getCode().equals(this.getStyleTypeCode())) {
                        this.cacheMetrics(col.stream().map(e -> e.getNumber()).collect(Collectors.toList()));
                    }
                } else {
                    this.cacheMetrics(new ArrayList<>(16));
                }
                // Re-rendering without clearing keeps the layout and lets updateMetricsVector
                // reflect the new metric list.
                this.refreshPage(false);
            }
        } else {
            Map<String, AreaElementInfo> elementInfoMap = this.getAreaElementInfos();
            AreaElementInfo elementInfo = elementInfoMap.get(this.withOutCheckBox(actionId));
            if (elementInfo != null && returnData != null) {
                String showText = null;
                if (returnData instanceof MultiF7Result) {
                    MultiF7Result multiF7Result = (MultiF7Result) returnData;
                    // The serialized selection feeds the next F7 opening and fillDimEntry; the
                    // display text goes to both the control and the info, and the map is re-cached
                    // so the change survives the next request.
                    elementInfo.put(MEMBER_LIST, SerializationUtils.serializeToBase64(multiF7Result));
                    showText = multiF7Result.toString();
                } else if (evt.getReturnData() instanceof String) {
                    Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) evt.getReturnData());
                    IScopeInfo scopeInfo = (IScopeInfo) returnMap.get("fieldbeanscope");
                    showText = CondFilterHelper.transScopeInfo(scopeInfo);
                    elementInfo.put(MEMBER_LIST, scopeInfo == null ? null : SerializationUtils.serializeToBase64(scopeInfo));
                }
                this.setValue(actionId, showText);
                elementInfo.setValue(showText);
                this.cacheAreaElementInfos(elementInfoMap);
            }
        }
    }

    /**
     * Rows returned by the list may carry a primary key without a number; numbers are filled from
     * the relation model's field-id-to-number map, and the map is built only when at least one row
     * needs it.
     */
    private void accomplishSelectedRowInfo(ListSelectedRowCollection col) {
        // 补全选中行缺失的字段编码
        if (CollectionUtils.isNotEmpty(col) && col.stream().anyMatch(e -> e.getPrimaryKeyValue() != null && e.getNumber() == null)) {
            Map<Long, String> idToNumMap = RelationModelBeanProvider.getFieldIdToNumMap(getRelationModel(this.getBizModelId()));
            for (ListSelectedRow row : col) {
                if (row.getPrimaryKeyValue() != null && row.getNumber() == null) {
                    row.setNumber(idToNumMap.get(row.getPrimaryKeyValue()));
                }
            }
        }
    }

    /**
     * Writes the working metric list as JSON; getCacheMetrics treats a missing or empty entry as
     * an empty list.
     */
    public void cacheMetrics(List<String> metrics) {
        this.getPageCache().put("cacheMetrics", metrics == null ? null : SerializationUtils.toJsonString(metrics));
    }

    /**
     * With isOrigin true the baseline entry is written, which afterCreateNewData sets once so
     * isRowColSettingChanged can compare against it.
     */
    public void cacheMetrics(List<String> metrics, boolean isOrigin) {
        this.getPageCache().put(isOrigin ? "originMetrics" : "cacheMetrics", metrics == null ? null : SerializationUtils.toJsonString(metrics));
    }

    public List<String> getCacheMetrics() {
        return this.getCacheMetrics(false);
    }

    /**
     * Deserializes the JSON into a raw List of metric numbers; absent data yields a new empty list
     * rather than null, so callers can call contains and size freely.
     */
    public List<String> getCacheMetrics(boolean isOrigin) {
        String metricsJson = this.getPageCache().get(isOrigin ? "originMetrics" : "cacheMetrics");
        if (kd.bos.util.StringUtils.isNotEmpty(metricsJson)) {
            return SerializationUtils.fromJsonString(metricsJson, List.class);
        } else {
            return new ArrayList<>(16);
        }
    }

    /**
     * Cancelling here stops the click from reaching click, so the guarded icons never toggle
     * anything.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        //禁止选中度量向量
        if (this.isMetricVector(itemKey)) {
            evt.setCancel(true);
        }
    }

    /**
     * True for a "!vector" sign whose base sign, once "!vector" and "!cb" are stripped, has no
     * element info.
     */
    private Boolean isMetricVector(String itemKey) {
        return isVector(itemKey) && (null == getAreaElementInfo(this.withOutVector(itemKey)) || itemKey.endsWith(SEPARATOR_SIGN +"ismetric"));
    }

    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control) evt.getSource()).getKey();
        // Clicking a link icon writes the matching "!cb" box, and the change handling for "!cb"
        // signs (beforePropertyChanged then updateFilterDim) adds or removes the filter dimension.
        // A row/column icon flips the state; a page panel icon has its sign rewritten to the
        // row/column form and always sets false, so it only unlinks.
        if (SETMETRICS.equals(itemKey)) {
            showFormSetMetrics();
        } else {
            AreaElementInfo info = getAreaElementInfo(this.withOutVector(itemKey));
            if (info != null) {
                if (this.isVector(itemKey)) {
                    String checkBoxSign = RANKPANEL_SIGN.equals(info.getPanel()) ? this.addCheckBox(this.withOutVector(itemKey)) : this.addCheckBox(this.withOutVector( replacePagePanelSign2RankPanel(itemKey)));

                    if (null != getControl(checkBoxSign)) {
                        boolean newFilterVal = RANKPANEL_SIGN.equals(info.getPanel()) ? !this.getFilterDimNums().contains(info.getNumber()) : false;
                        this.setValue(checkBoxSign, newFilterVal);
                        //移动区域同时更新全选
                        this.updateMoveAll(RANKPANEL_SIGN, (Boolean)getValue(checkBoxSign));
                    }
                } else {
                    // Fields without a dimension are edited as a value scope; dimensions and
                    // dimension-backed fields open the member picker.
                    if (info.getFieldBean() != null && info.getFieldBean().getDimensionBean() == null) {
                        showFormFieldScopeSetting(info);
                    } else {
                        showFormDimF7(info);
                    }
                }
            }
        }
    }

    /**
     * The dimension number comes from the field's dimension when there is one, else from the info
     * itself. The element sign is the callback id, so closedCallBack finds the element again. A
     * previous selection is preloaded from MEMBER_LIST, and page elements get a multi-select F8
     * while view elements get a single-select F7.
     */
    protected void showFormDimF7(AreaElementInfo elementInfo) {
        if (elementInfo != null) {
            BizModelFieldBean fieldBean = elementInfo.getFieldBean();
            String dimNumber = fieldBean == null || fieldBean.getDimensionBean() == null ? elementInfo.getNumber() : fieldBean.getDimensionBean().getNumber();
            if (StringUtils.isEmpty(dimNumber)) {
                return;
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, elementInfo.getSign());
            EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(Long.valueOf(this.getModelId()), dimNumber);
            f7params.setBizModelId(IDUtils.toLong(this.getBizModelId()));
            if (StringUtils.isNotEmpty((CharSequence) elementInfo.get(MEMBER_LIST))) {
                f7params.setSelectedMembers(SpreadMemberHelper.getF7SelectedData((MultiF7Result) SerializationUtils.deSerializeFromBase64((String) elementInfo.get(MEMBER_LIST))));
            }
            if (fieldBean != null) {
                SpreadMemberHelper.addRelationDimFilter(fieldBean, f7params);
            }
            f7params.setEnableView(true);
            f7params.setClearSelectWhenChangeView(false);
            f7params.setReturnAllData(true);
            f7params.setVerifyPermission(true);
            if (PAGEPANEL_SIGN.equals(elementInfo.getPanel())) {
                //页面维多选F8
                f7params.setMultiSelect(true);
                f7params.setShowCustomProperty(true);
                f7params.setShowTextAndTimeProp(true);
                NewF7Utils.openF8(this.getView(), f7params, closeCallBack);
            } else {
                //视图维单选F7
                f7params.setMultiSelect(false);
                NewF7Utils.openF7(this.getView(), f7params, closeCallBack);
            }
        }
    }

    /**
     * Opens the field setting form for a field without a dimension, passing the current scope so
     * the form opens pre-filled; the sign-keyed callback brings back a Base64 map handled in
     * closedCallBack.
     */
    private void showFormFieldScopeSetting(AreaElementInfo info) {
        if (info != null && info.getFieldBean() != null) {
            BizModelFieldBean fb = info.getFieldBean();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("emr_fieldfloatsetting");
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("KEY_BIZMODEL_ID", this.getBizModelId());
            formShowParameter.setCustomParam("islistmode", this.isRelationListMode());
            formShowParameter.setCustomParam("isshowsingleorsum", Boolean.TRUE);
            formShowParameter.setCustomParam("isallowsetnull", Boolean.TRUE);
            formShowParameter.setCustomParam("source_op", "dimsetting");
            formShowParameter.setCaption(ResManager.loadKDString("%s字段设置", "AbstractTemplateProcessPlugin_51", "epm-emr-formplugin", new Object[]{fb.getNameString()}));
            formShowParameter.setCustomParam("fieldbeannumber", fb.getNumber());
            if (StringUtils.isNotEmpty((CharSequence) info.get(MEMBER_LIST))) {
                formShowParameter.setCustomParam("scopeinfo", info.get(MEMBER_LIST));
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, info.getSign()));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Lists only metric fields of this business model that currently sit in the row/column panel
     * (getBizMetricsFilter(true)) and pre-selects the cached metrics by field id. Example: rows
     * hold metrics m1 and m2 with m1 cached, so both are listed and m1 is ticked.
     */
    @SuppressWarnings("unchecked")
    protected void showFormSetMetrics() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId("emr_relationmodelentity");
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setMultiSelect(true);
        param.setShowTitle(false);
        param.setCaption(ResManager.loadKDString("度量字段设置", "TemplateAreaDesignPlugin_14", "epm-emr-formplugin"));

        ListFilterParameter listFilter = new ListFilterParameter();
        listFilter.setQFilters(getBizMetricsFilter(true));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);

        // 根据已选择的度量，设置默认选中行
        List<String> metrics = this.getCacheMetrics();
        if (CollectionUtils.isNotEmpty(metrics)) {
            List<Long> ids = new LinkedList<>();
            Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(this.getRelationModel(this.getBizModelId()));
            for (String e : metrics) {
                BizModelFieldBean field = fieldBeanMap.get(e);
                if (field != null) {
                    ids.add(field.getId());
                }
            }
            // Cached numbers that no longer match a field of the relation model are skipped rather
            // than failing.
            param.setSelectedRows(ids.toArray());
        }

        param.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SETMETRICS"));
        this.getView().showForm(param);
    }

    public BizModelBean getRelationModel(Long bizModelId) {
        return this.getModelCache().getBizModelById(bizModelId);
    }

    public BizModelBean getRelationModel(String bizModelNum) {
        return this.getModelCache().getBizModelByNum(bizModelNum);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = eventArgs.getOperateKey();
        switch (opKey) {
            // Only the confirm operation is handled; on failure the first error or validation
            // message is shown and the form stays open.
            case CONFIRM:
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.handlePageDataAndClose();
                } else {
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
        }
    }

    /**
     * getReturnDataArea runs before getArea is read because filling the setting may widen the
     * "area" range, and the parent must receive the final range. A pending reset from the
     * list-to-table confirm overrides the row/column comparison.
     */
    protected void handlePageDataAndClose() {
        if (this.fillBackValidate()) {
            Map<String, Object> returnData = new HashMap<>(16);
            String returnDataAreaStr = toByteSerialized(this.getReturnDataArea());
            boolean isResetArea = isResetArea() ? true : isRowColSettingChanged();
            returnData.put("area", this.getArea());
            returnData.put("isNewArea", this.isNewArea() ? "true" : "false");
            returnData.put("isResetArea", isResetArea ? "true" : "false");
            returnData.put("returnDataArea", returnDataAreaStr);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().close();
        }
    }

    /**
     * 行列维顺序、联动维或度量相对原始设置是否变化
     **/
    public boolean isRowColSettingChanged() {
        // Compares the current map with the snapshot taken at load: changed when the row/column
        // count differs, when any position holds another sign, when the ordered page
        // filter-dimension numbers differ, or, for relation models, when the working metrics
        // differ from the original ones. Example: original rows [A, B] and current [B, A] counts
        // as changed. Without a snapshot (new area) it returns false.
        boolean isChanged = false;
        String str = this.getPageCache().get("originSetting");
        if (StringUtils.isNotEmpty(str)) {
            List<AreaElementInfo> originRank = new ArrayList<>(16), originPage = new ArrayList<>(16);
            this.getListAreaElementInfos((Map<String, AreaElementInfo>) this.deSerializedBytes(str), null, originPage, originRank);
            Map<String, List<AreaElementInfo>> infosByPanel = groupAreaElementInfosByPanel(null);
            List<AreaElementInfo> rank = infosByPanel.get(RANKPANEL_SIGN), page = infosByPanel.get(PAGEPANEL_SIGN);
            isChanged = originRank.size() != rank.size();
            if (!isChanged) {
                isChanged = !IntStream.range(0, originRank.size()).allMatch(i -> StringUtils.equals(originRank.get(i).getSign(), rank.get(i).getSign()));
            }
            if (!isChanged) {
                isChanged = !originPage.stream().filter(AreaElementInfo::isFilterDim).map(AreaElementInfo::getNumber).collect(Collectors.toList()).equals(page.stream().filter(AreaElementInfo::isFilterDim).map(AreaElementInfo::getNumber).collect(Collectors.toList()));
            }
            if (!isChanged && this.isRelation()) {
                isChanged = !this.getCacheMetrics(true).equals(this.getCacheMetrics(false));
            }
        }
        return isChanged;
    }

    protected boolean fillBackValidate() {
        String area = this.getArea(), msg = null;
        // Range checks apply only to new areas, since an existing range is locked. "A1:D10" splits
        // on ":" into two parts and passes the shape test; the text must then pass ExcelUtils
        // validation, must not overlap an existing area and must be allowed by checkCanNewArea.
        if (this.isNewArea()) {
            if (StringUtils.isEmpty(area)) {
                this.getView().showTipNotification(ResManager.loadKDString("区域不能为空。", "TemplateAreaDesignPlugin_1", "epm-emr-formplugin"));
                return false;
            } else if (area.split(":").length != 2) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "TemplateAreaDesignPlugin_2", "epm-emr-formplugin"));
                return false;
            } else if (StringUtils.isNotEmpty(msg = ExcelUtils.validateRange(area))) {
                this.getView().showTipNotification(msg);
                return false;
            }
            if (this.getModel().getValue(BIZMODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("业务模型不能为空。", "TemplateAreaDesignPlugin_3", "epm-emr-formplugin"));
                return false;
            }
            // 判断区域是否有重叠
            List<IDataAreaSetting> existRanges = this.getSheetManager().getAreaRanges();
            List<IDataAreaSetting> overlapAreaRange = TemplateProcessHelper.getListOverlapAreaRange(area, existRanges);
            if (CollectionUtils.isNotEmpty(overlapAreaRange)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据区域与已有数据区域重叠，请重新选择。", "TemplateAreaDesignPlugin_4", "epm-emr-formplugin"));
                return false;
            }
            if (StringUtils.isNotEmpty(msg = TemplateProcessHelper.checkCanNewArea(area, existRanges, this.isRelationListMode()))) {
                this.getView().showTipNotification(msg);
                return false;
            }
        }

        // A relation area in cross-report style needs at least one working metric.
        if(StyleTypeEnum.CROSSREPORT.getCode().equals(this.getStyleTypeCode()) && CollectionUtils.isEmpty(this.getCacheMetrics()) && this.isRelation()){
            this.getView().showTipNotification(ResManager.loadKDString("请设置度量。", "TemplateAreaDesignPlugin_28", "epm-emr-formplugin"));
            return false;
        }

        // 按区域分组并校验

        Map<String, List<AreaElementInfo>> groupByPanel = this.groupAreaElementInfosByPanel(null);
        List<AreaElementInfo> view = groupByPanel.get(VIEWPANEL_SIGN), page = groupByPanel.get(PAGEPANEL_SIGN), rank = groupByPanel.get(RANKPANEL_SIGN);

        //校验视图维
        BizModelBean bizModelBean = this.getModelCache().getBizModelById(this.getBizModelId());
        if (StringUtils.isNotEmpty(msg = TemplateProcessHelper.checkAreaViewValue(new ArrayList<>(view), bizModelBean, DataAreaUsageEnum.EDIT == this.getAreaUsage()))) {
            this.getView().showErrorNotification(msg);
            return false;
        }
        String bizModelNumber = this.getBizModelNumber();
        // Other areas are matched by range, excluding the one being edited, so an area is never
        // compared with itself.
        List<IDataAreaSetting> otherAreas = this.getAreaRanges(false);
        // Every page element needs a member, and a page dimension that another area uses as common
        // page must have the same views in both business models.
        for (AreaElementInfo entry : page) {
            if (entry.getValue() == null || StringUtils.isEmpty(entry.getValue().toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择页面维成员。", "TemplateAreaDesignPlugin_8", "epm-emr-formplugin"));
                return false;
            }
            if(!this.ensureSameViews(entry.getNumber(), bizModelNumber, otherAreas)) {
                this.getView().showErrorNotification(ResManager.loadKDString("%s与模板内其他业务模型的维度视图不一致，不可再设为公共页面维。", "TemplateAreaDesignPlugin_17", "epm-emr-formplugin", new Object[]{entry.getName()}));
                return false;
            }
        }
        if (bizModelBean.isMultiAndNotExtModel()) {
            // A multi-dimensional model needs at least one row and one column dimension, hence two
            // elements.
            if (rank.size() < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("行列维至少需保留2个维度。", "TemplateAreaDesignPlugin_9", "epm-emr-formplugin"));
                return false;
            }
        } else if (bizModelBean.isRelationModelOrExtMultiModel()) {
            CellArea cellArea = new CellArea(area);
            int colCount = cellArea.getCc();
            if (rank.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置行列维字段。", "TemplateAreaDesignPlugin_11", "epm-emr-formplugin"));
                return false;
            } else if (rank.size() == this.getCacheMetrics().size()) {    // 不可全部度量放在行列维
                this.getView().showTipNotification(ResManager.loadKDString("行列维不可全部都设置为度量。", "TemplateAreaDesignPlugin_15", "epm-emr-formplugin"));
                return false;
            } else if (rank.size() > colCount && this.isRelationListMode() && this.isNewArea()) {
                cellArea.setCc(rank.size());
                this.getModel().setValue("area", cellArea.toString());
            }
        }
        // 多维扩展模型 列式报表行列维必须含度量
        if (bizModelBean.isExtMultiModel() && StyleTypeEnum.LISTREPORT.getCode().equals(this.getStyleTypeCode())) {
            // Extended multi-dimensional models in list style must keep at least one business
            // model metric among the row/column fields.
            List<String> metrics = this.getBizModelMetrics(bizModelBean);
            boolean hasMetricInRank = rank.stream().anyMatch(e -> metrics.contains(e.getNumber()));
            if (!hasMetricInRank) {
                this.getView().showTipNotification(ResManager.loadKDString("行列维必须含度量字段。", "TemplateAreaDesignPlugin_30", "epm-emr-formplugin"));
                return false;
            }
        }

        return true;
    }

    public String getArea() {
        return (String) this.getModel().getValue("area");
    }

    /**
     * The flag arrives as the string "true"; any other value or absence means an existing area.
     */
    public boolean isNewArea() {
        return "true".equals(this.getFormCustomParam("isNewArea"));
    }

    @SuppressWarnings("unused")
    private boolean isFirstArea() {
        return "true".equals(this.getFormCustomParam("isFirstArea"));
    }

    /**
     * Lazily deserialized from the "arearanges" custom parameter and kept for the life of this
     * plugin instance; an absent parameter gives an empty list.
     */
    private List<IDataAreaSetting> areaSettings = null;

    @SuppressWarnings("unchecked")
    private List<IDataAreaSetting> getAreaRanges() {
        if (areaSettings == null) {
            String str = (String) this.getFormCustomParam("arearanges");
            if (StringUtils.isNotEmpty(str)) {
                areaSettings = (List<IDataAreaSetting>) SerializationUtils.deSerializeFromBase64(str);
            } else {
                areaSettings = new ArrayList<>(16);
            }
        }
        return areaSettings;
    }

    /**
     * With includeSelf false, areas whose range equals the current "area" field are left out.
     */
    private List<IDataAreaSetting> getAreaRanges(boolean includeSelf) {
        return includeSelf ? this.getAreaRanges() : this.getAreaRanges().stream().filter(a -> !a.getAreaRange().equals(this.getArea())).collect(Collectors.toList());
    }

    private boolean hasReportRecord() {
        return "true".equals(this.getFormCustomParam("hasReportRecord"));
    }

    /**
     * A new area gets a fresh setting with a generated id, its range, business model id and
     * number, and an empty relation info for relation and extended models. An existing area reuses
     * the sheet manager's setting whose range equals the original "area" custom parameter, so that
     * object is changed in place. Defaults for rows, columns and headers are added only for new
     * areas.
     */
    protected IDataAreaSetting getReturnDataArea() {
        IDataAreaSetting areaSetting = null;
        String area = this.getArea();
        DynamicObject bizModelObj = (DynamicObject) this.getModel().getValue(BIZMODEL);
        if (this.isNewArea() && bizModelObj != null) {
            areaSetting = new DataAreaSetting(GlobalIdUtil.genStringId());
            areaSetting.setAreaRange(area);
            // 关系型 度量行列维设置默认值
            boolean isRelation = this.getModelCache().getBizModelById((Long) bizModelObj.getLong("id")).isRelationModelOrExtMultiModel();
            if(isRelation){
                areaSetting.setRelationAreaInfo(new RelationAreaInfo(bizModelObj.getString("number")));
            }
            areaSetting.setBizModelId((Long) bizModelObj.getLong("id"));
            areaSetting.setBizModelNum(bizModelObj.getString("number"));
        } else {
            area = (String) this.getFormCustomParam("area");
            for (IDataAreaSetting as : this.getSheetManager().getAreaRanges()) {
                if (as.getAreaRange().equals(area)) {
                    areaSetting = as;
                    break;
                }
            }
        }
        if (areaSetting != null) {
            this.fillDataToIDataAreaSetting(areaSetting);
            areaSetting.setStyleType(StyleTypeEnum.getStyleTypeByCode(this.getStyleTypeCode()));
            if (this.isNewArea()) {
                this.setDefaults(areaSetting);
            }
        }
        return areaSetting;
    }

    /**
     * Lays out rows, columns and headers for a new area. Relation with metrics: metrics leave the
     * columns, the first remaining column becomes the only row, and one "Metric" column header is
     * added last; cols [a, b, m] with metrics [m] give rows [a], cols [b], column headers [b,
     * Metric]. Relation without metrics: list layout with one vertical float. Multi-dimensional:
     * the first dimension is the row, the rest are columns.
     */
    private void setDefaults(IDataAreaSetting areaSetting) {
        if (areaSetting != null) {
            if (areaSetting.isRelation() && areaSetting.getRelationAreaInfo() != null) {
                RelationAreaInfo rai = areaSetting.getRelationAreaInfo();
                BizModelBean rmb = this.getRelationModel(rai.getRelationModel());
                List<String> metrics = this.getCacheMetrics();
                Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(rmb);

                // 有度量时 首个字段作为行 其余作为列
                if (CollectionUtils.isNotEmpty(metrics)) {
                    rai.setMetrics(metrics);
                    rai.getCols(true).removeAll(rai.getMetrics());
                    if (rai.getCols(true).size() > 0) {
                        rai.getRows(true).add(rai.getCols(true).remove(0));
                    }
                    for (String fieldNumber : rai.getCols()) {
                        DimensionBean rd = fieldBeanMap.get(fieldNumber).getDimensionBean();
                        areaSetting.getColHeaders().add(new HeaderInfo("RelField", fieldNumber, rd != null ? rd.getNumber() : null));
                    }
                    for (String fieldNumber : rai.getRows()) {
                        DimensionBean rd = fieldBeanMap.get(fieldNumber).getDimensionBean();
                        areaSetting.getRowHeaders().add(new HeaderInfo("RelField", fieldNumber, rd != null ? rd.getNumber() : null));
                    }
                    // 设置列度量
                    if (CollectionUtils.isNotEmpty(rai.getMetrics())) {
                        areaSetting.getColHeaders().add(new HeaderInfo("Metric", "Metric", null));
                    }
                } else {
                    IFloatInfo floatInfo = new DataAreaSetting.FloatInfo();
                    floatInfo.setRow_offset(0);
                    // 纵向浮动 计算行结束
                    floatInfo.setRowEnd_offset(new CellArea(areaSetting.getAreaRange()).getRc() - 1);
                    floatInfo.setFloatParameterSettingInfo(new FloatParameterSetting());
                    areaSetting.setFloatInfos(Lists.newArrayList(floatInfo), true);
                    for (String fieldNumber : rai.getCols()) {
                        DimensionBean rd = fieldBeanMap.get(fieldNumber).getDimensionBean();
                        areaSetting.getColHeaders().add(new HeaderInfo("RelField", fieldNumber, rd != null ? rd.getNumber() : null));
                    }
                }
            } else {
                // Example: row/column dims [D1, D2, D3] give row dims [D1] and column dims [D2,
                // D3], each with a "Dimension" header.
                List<String> rowColDims = areaSetting.getRowColDims();
                int size = areaSetting.getRowColDims().size();
                List<String> rowDims = Lists.newArrayListWithExpectedSize(1), colDims = Lists.newArrayListWithExpectedSize(size - 1);
                List<IHeaderInfo> rowHeaders = Lists.newArrayListWithExpectedSize(1), colHeaders = Lists.newArrayListWithExpectedSize(size - 1);
                for (int i = 0; i < size; i++) {
                    String dimNumber = rowColDims.get(i);
                    HeaderInfo info = new HeaderInfo("Dimension", dimNumber);
                    if (i == 0) {
                        rowDims.add(dimNumber);
                        rowHeaders.add(info);
                    } else {
                        colDims.add(dimNumber);
                        colHeaders.add(info);
                    }
                }
                areaSetting.setRowdims(rowDims);
                areaSetting.setRowHeaders(rowHeaders);
                areaSetting.setColdims(colDims);
                areaSetting.setColHeaders(colHeaders);
            }
        }
    }

    private void fillBaseData(BizModelFieldBean fieldBean, IBaseEntry baseEntry) {
        baseEntry.setId(fieldBean.getId());
        baseEntry.setNumber(fieldBean.getNumber());
        baseEntry.setName(fieldBean.getNameString());
    }

    private void fillDataToIDataAreaSetting(IDataAreaSetting dsa) {
        // View and page entries are cleared and rebuilt in full from the panels, so entries
        // removed or moved by the user cannot linger.
        dsa.setUsage(DataAreaUsageEnum.getByValue((String) this.getModel().getValue(USAGE)));
        dsa.getAreaViewpointmembentry().clear();
        dsa.getPagemembentry().clear();
        Map<String, List<AreaElementInfo>> groupByPanel = this.groupAreaElementInfosByPanel(null);
        //视图、页面维
        this.forEach(groupByPanel.get(VIEWPANEL_SIGN), dsa, false);
        this.forEach(groupByPanel.get(PAGEPANEL_SIGN), dsa, true);
        //行列维
        if (CollectionUtils.isNotEmpty(groupByPanel.get(RANKPANEL_SIGN))) {
            // Row/column numbers in panel order, which is the order the user arranged them.
            List<String> ranks = groupByPanel.get(RANKPANEL_SIGN).stream().map(AreaElementInfo::getNumber).collect(Collectors.toList());
            if (dsa.isRelation()) {
                RelationAreaInfo ri = dsa.getRelationAreaInfo();
                // An existing relation area is reconciled with what it already has; a new one just
                // takes all row/column fields as columns, and setDefaults later splits them.
                if (!isNewArea()) {
                    List<String> cachedMetrics = this.getCacheMetrics();
                    if (dsa.isRelationListMode()) {
                        //列模式出现度量 清空设置 重新设置默认值
                        if (CollectionUtils.isNotEmpty(cachedMetrics)) {
                            // List mode with metrics now selected is rebuilt from scratch as a
                            // cross layout from the current fields.
                            TemplateProcessHelper.clearRelationListSetting(dsa);
                            dsa.getRelationAreaInfo().getCols(true).addAll(ranks);
                            this.setDefaults(dsa);
                        } else if(!ranks.equals(dsa.getRelationAreaInfo().getCols(true))){
                            //列维变化 调整区域设置
                            TemplateProcessHelper.adjustListAreaSetting(this.getModelId(), dsa, ranks);
                            // After adjusting list columns the range is widened when there are
                            // more column headers than columns, e.g. five headers on a
                            // three-column range set the count to five.
                            CellArea cellArea = new CellArea(dsa.getAreaRange());
                            if(dsa.getColHeaders().size() > cellArea.getCc()){
                                cellArea.setCc(dsa.getColHeaders().size());
                                this.getModel().setValue("area", cellArea.toString());
                            }
                        }
                    } else {
                        if (CollectionUtils.isNotEmpty(cachedMetrics)) {
                            //度量变化,区域变化
                            this.handelMetricsChange(dsa, cachedMetrics);
                            // Metrics are reconciled before row/column membership so
                            // handleRowColsChange sees the updated metric list and does not append
                            // new metrics as columns.
                            this.handleRowColsChange(dsa, ranks);
                        } else {
                            // Cross layout with all metrics removed collapses into list mode:
                            // every field becomes a column and headers are rebuilt by setDefaults.
                            this.toListMode(ri);
                            dsa.getColHeaders().clear();
                            dsa.getRowHeaders().clear();
                            this.setDefaults(dsa);
                        }
                    }
                } else {
                    //行列维均为字段
                    ri.setCols(ranks);
                }
            } else {
                if(!isNewArea()) {      // 行列维变化 触发设置变化
                    // Existing multi-dimensional areas reconcile their headers before the new
                    // row/column list is stored.
                    this.handleRowColsChange(dsa, ranks);
                }
                dsa.setRowColDims(ranks);
            }
        }
    }

    /**
     * Compares the old and new row/column sets. Fields that left lose their headers; fields that
     * arrived, and are not metrics, are appended as columns with a header. Example: old {A, B, C},
     * new [A, C, D] drops B and appends D as a column. A pure reordering changes nothing here.
     * List mode and an empty list are left alone.
     */
    private void handleRowColsChange(IDataAreaSetting dsa, List<String> ranks) {
        // 列表模式未做处理
        if (CollectionUtils.isNotEmpty(ranks) && !dsa.isRelationListMode()) {
            boolean isRelation = dsa.isRelation();
            RelationAreaInfo rai = dsa.getRelationAreaInfo();
            Set<String> originRowCols = isRelation ? new HashSet<>(rai.getRowColFields(false)) : new HashSet<>(dsa.getRowColDims());
            Set<String> newRowCols = new HashSet<>(ranks);
            if(!originRowCols.equals(newRowCols)) {
                //清理无用header及信息
                Set<String> removedCols = originRowCols.stream().filter(c -> !newRowCols.contains(c)).collect(Collectors.toSet());
                //移除header 行列头
                dsa.removeRowCols(removedCols);
                if(isRelation) {
                    Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(getModelId(), dsa.getBizModelNum());
                    List<String> metrics = rai == null ? new ArrayList<>(16) : rai.getMetrics();
                    for (String fieldNumber : ranks) {
                        DimensionBean dimension = fieldBeanMap.get(fieldNumber).getDimensionBean();
                        if (!originRowCols.contains(fieldNumber) && !metrics.contains(fieldNumber)) {
                            rai.getCols(true).add(fieldNumber);
                            dsa.getColHeaders().add(new HeaderInfo("RelField", fieldNumber, dimension == null ? null : dimension.getNumber()));
                        }
                    }
                } else {
                    for (String dimNumber : ranks) {
                        if (!originRowCols.contains(dimNumber)) {
                            dsa.getColdims(true).add(dimNumber);
                            dsa.getColHeaders().add(new HeaderInfo("Dimension", dimNumber));
                        }
                    }
                }
            }

            // Removing fields can empty the rows or columns; either case aborts the confirm with
            // an exception message.
            if(CollectionUtils.isEmpty(dsa.getRowHeaders())) {
                throw new KDBizException(ResManager.loadKDString("行维至少需要保留一个字段。", "TemplateAreaDesignPlugin_23", "epm-emr-formplugin"));
            }
            if(CollectionUtils.isEmpty(dsa.getColHeaders())) {
                throw new KDBizException(ResManager.loadKDString("列维至少需要保留一个字段。", "TemplateAreaDesignPlugin_24", "epm-emr-formplugin"));
            }
        }
    }

    /**
     * Applies the difference between the saved and the selected metrics. A removed metric becomes
     * an ordinary field: it leaves the first "Metric" header with objects and a RelField header is
     * inserted at that header's index (0 if none). Example: column headers [a, Metric{m1, m2}]
     * minus m2 become [a, m2, Metric{m1}] and cols [a, m2]. An added metric loses its row or
     * column entry and header.
     */
    private void handelMetricsChange(IDataAreaSetting dsa, List<String> cacheSelectedMetrics) {
        List<String> oldMetrics = dsa.getRelationAreaInfo().getMetrics();
        if(CollectionUtils.isNotEmpty(cacheSelectedMetrics) && !cacheSelectedMetrics.equals(oldMetrics)) {
            List<String> removedMetrics = oldMetrics.stream().filter(e -> !cacheSelectedMetrics.contains(e)).collect(Collectors.toList());
            List<String> addedMetrics = cacheSelectedMetrics.stream().filter(e -> !oldMetrics.contains(e)).collect(Collectors.toList());

            if(CollectionUtils.isNotEmpty(removedMetrics)) {
                boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
                List<String> rowColFields = metricInRow ? dsa.getRelationAreaInfo().getRows(true) : dsa.getRelationAreaInfo().getCols(true);
                List<IHeaderInfo> rowColHeaders = metricInRow ? dsa.getRowHeaders() : dsa.getColHeaders();
                //移除度量
                removedMetrics.forEach(e ->{
                    int insertHeaderIndex = 0;
                    for(int i = 0; i<rowColHeaders.size(); i++){
                        IHeaderInfo hi = rowColHeaders.get(i);
                        if("Metric".equals(hi.getType()) && CollectionUtils.isNotEmpty(hi.getHeaderObjects())) {
                            hi.getHeaderObjects().removeIf(ho -> ho != null && e.equals(ho.getNumber()));
                            insertHeaderIndex = i;
                            break;
                        }
                    }
                    rowColHeaders.add(insertHeaderIndex, new HeaderInfo("RelField", e, null));
                    List<String> fields = rowColHeaders.stream().filter(h -> "RelField".equals(h.getType())).map(h-> h.getNumber()).collect(Collectors.toList());
                    // The field list index is the metric's rank among RelField headers, which
                    // keeps fields and headers in step.
                    rowColFields.add(fields.indexOf(e), e);
                });
            }

            addedMetrics.forEach(e -> {
                //新增度量
                dsa.getRelationAreaInfo().getRows(true).remove(e);
                dsa.getRowHeaders().removeIf(h -> "RelField".equals(h.getType()) && h.getNumber().equals(e));
                dsa.getRelationAreaInfo().getCols(true).remove(e);
                dsa.getColHeaders().removeIf(h -> "RelField".equals(h.getType()) && h.getNumber().equals(e));
            });

            dsa.getRelationAreaInfo().setMetrics(cacheSelectedMetrics);
        }
    }

    /**
     * Fills one dim entry per info; null or empty lists add nothing.
     */
    private void forEach(List<AreaElementInfo> infos, IDataAreaSetting dsa, boolean isPage) {
        if (CollectionUtils.isNotEmpty(infos)) {
            infos.forEach(info -> {
                this.fillDimEntry(info, dsa, isPage);
            });
        }
    }

    /**
     * Relation fields copy their id, number and name into the entry. A view field with no member
     * list is still added as an empty view entry, while page entries and dimension elements
     * without members are skipped. Newly created page fields record their business model, which
     * inheritCommonPage later matches on. Stored MultiF7Result data yields member entries; a
     * stored IScopeInfo yields a scope entry only for view elements.
     */
    private void fillDimEntry(AreaElementInfo info, IDataAreaSetting dsa, boolean isPage) {
        IPageDimensionEntry pde = new DefaultPageDimensionEntry();
        IViewPointDimensionEntry vpde = new DefaultViewPointDimensionEntry();
        BizModelFieldBean fieldBean;
        if ((fieldBean = info.getFieldBean()) != null) {
            this.fillBaseData(fieldBean, isPage ? pde : vpde);
            if (!isPage) {
                if (info.get(MEMBER_LIST) == null) {
                    dsa.addAreaViewpointmembentry(vpde);
                    return;
                }
            } else if (BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(fieldBean.getCreateType())) {
                // 新增字段的页面维记录所属业务模型
                pde.setBizModelNum(dsa.getBizModelNum());
            }
        }
        if (info.get(MEMBER_LIST) == null) {
            return;
        }

        Object object = SerializationUtils.deSerializeFromBase64((String) info.get(MEMBER_LIST));
        if (object instanceof MultiF7Result) {
            this.fillF7ResultToPageView(info, dsa, isPage, (MultiF7Result)object, pde, vpde);
        } else if (object instanceof IScopeInfo && !isPage) {
            this.fillScopeInfoToViewEntry(info, dsa, (IScopeInfo)object, vpde);
        }
    }

    private void fillScopeInfoToViewEntry(AreaElementInfo info, IDataAreaSetting dsa, IScopeInfo scopeInfo, IViewPointDimensionEntry vpde) {
        vpde.setNumber(info.getNumber());
        vpde.setFieldScope(scopeInfo == null ? null : scopeInfo.getFieldScope());
        dsa.addAreaViewpointmembentry(vpde);
    }

    /**
     * Page entries keep the common and filter flags, every selected member and the view; view
     * entries take only the first selected member.
     */
    private void fillF7ResultToPageView(AreaElementInfo info, IDataAreaSetting dsa, boolean isPage, MultiF7Result multiF7Result, IPageDimensionEntry pde, IViewPointDimensionEntry vpde) {
        Long modelId = this.getModelId();
        if (isPage) {
            pde.setCommon(info.isCommonPage());
            pde.setFilterDim(info.isFilterDim());
            pde.setDimension(buildDimension(info));
            String dimNumber = pde.getDimension().getNumber();
            multiF7Result.getSelectedMemberList().forEach(m -> {
                pde.addOneMember(buildDimensionMember(modelId, dimNumber, m));
            });
            DomainProvider.fillViewInfo(pde, multiF7Result.getViewId(), multiF7Result.getViewNumber());
            dsa.addPagemembentry(pde);
        } else {
            vpde.setDimension(buildDimension(info));
            String dimNumber = vpde.getDimension().getNumber();
            vpde.setMember(buildDimensionMember(this.getModelId(), dimNumber, multiF7Result.getSelectedMemberList().get(0)));
            dsa.addAreaViewpointmembentry(vpde);
        }
    }

    private IDimensionMember buildDimensionMember(Long modelId, String dimNumber, EpbsSelectedMember m) {
        return SpreadMemberHelper.getIDimensionMember(modelId, dimNumber, m);
    }

    /**
     * For relation fields the dimension number is the field's dimension number, not the field
     * number, so members resolve against the real dimension.
     */
    private IDimension buildDimension(AreaElementInfo elementInfo) {
        IDimension dimension = new DefaultDimension();
        dimension.setId(elementInfo.getId());
        BizModelFieldBean fieldBean = elementInfo.getFieldBean();
        String dimNum = elementInfo.getNumber();
        if (fieldBean != null) {
            dimNum = fieldBean.getDimensionBean().getNumber();
        }
        dimension.setNumber(dimNum);
        dimension.setName(elementInfo.getName());
        dimension.setMemberModel(elementInfo.getEntity());
        return dimension;
    }

    /**
     * Empty override with no super call, so nothing runs before closing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * checkBoxMsg carries a refusal from beforePropertyChanged to propertyChanged, which then
     * unticks the box. currAreaElementInfos mirrors the cached map for this request and is null
     * until first read.
     */
    private String checkBoxMsg = null;
    Map<String, AreaElementInfo> currAreaElementInfos;

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String sign = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A non-empty new value handles checkbox logic; an empty or null value on an element
        // clears its stored selection instead.
        if (newValue != null && (!(newValue instanceof String) || !StringUtils.isEmpty((String) newValue))) {
            if (this.isCheckBox(sign) && newValue != null) {
                Object value = this.getValue(sign);
                boolean wasChecked = Boolean.parseBoolean(value == null ? "false" : value.toString());
                boolean check = Boolean.parseBoolean(newValue.toString());
                IDataAreaSetting dsa = this.getDataAreaSetting();
                AreaElementInfo elementInfo = getAreaElementInfo(sign);
                if (elementInfo != null && dsa != null) {
                    // Existing areas only: unticking is refused when the setting uses a variable
                    // on this dimension or another area's GETPOVDIM formula references it, and the
                    // box is set back to ticked.
                    boolean hasVar = dsa.hasVar(elementInfo.getNumber());
                    String refDim = TemplateProcessHelper.checkPageDimGetPovDimRef(this.getSheetManager(), Collections.singleton(elementInfo.getNumber()), this.getAreaRanges(false));
                    // 存在联动变量、GETPOVDIM引用时不允许取消勾选
                    if (wasChecked && !check && (hasVar || StringUtils.isNotBlank(refDim))) {
                        String msg = hasVar ? ResManager.loadKDString("已设置联动维变量，不可取消联动维勾选设置。", "TemplateAreaDesignPlugin_18", "epm-emr-formplugin") : ResManager.loadKDString("页面维\"%s\"已存在GETPOVDIM公式引用，请删除引用后重新操作。", "TemplateAreaDesignPlugin_GetPovDimRef", "epm-emr-formplugin", new Object[]{refDim});
                        showTipAndResetValue(sign, Boolean.TRUE, msg);
                        updateRankPanelVector();
                        return;
                    }
                    // Ticking stores checkCanAdd2Page's refusal and stops here; propertyChanged
                    // later resets the box. A passing check stores null, clearing any older
                    // message.
                    if (check && (this.checkBoxMsg = TemplateProcessHelper.checkCanAdd2Page(this.getModelId(), this.getBizModelNumber(), this.getArea(), elementInfo.getNumber(), this.getAreaRanges())) != null) {
                        return;
                    }
                }
                this.updateFilterDim(check, sign);
            } else if (this.isCheckBoxBatchMove(sign)){
                // Move boxes only update their value and the panel's select-all state; they never
                // change the layout.
                AreaElementInfo boxInfo = this.getAreaElementInfo(withOutCheckBoxBatchMove(sign));
                if(null != boxInfo && newValue instanceof Boolean) {
                    this.getModel().beginInit();
                    this.getModel().setDataChanged(false);
                    this.setValue(sign, newValue);
                    this.getModel().endInit();
                    //同步更新移动区域全选是否选中
                    updateMoveAll(boxInfo.getPanel(), (Boolean)newValue);
                }
            }
        } else if (this.getAreaElementInfo(sign) != null) {
            this.clearValueBySign(sign);
        }
    }

    private boolean isCheckBox(String sign) {
        return sign.endsWith(SEPARATOR_SIGN +CHECK_BOX_SIGN);
    }

    /**
     * Example: "X!cb" becomes "X"; any other sign is returned unchanged.
     */
    private String withOutCheckBox(String sign) {
        if (this.isCheckBox(sign)) {
            return sign.substring(0, sign.lastIndexOf(SEPARATOR_SIGN + CHECK_BOX_SIGN));
        }
        return sign;
    }

    private String addCheckBox(String sign){
        return new StringBuilder().append(sign).append(SEPARATOR_SIGN).append(CHECK_BOX_SIGN).toString();
    }

    private String addCheckBoxBatchMove(String sign){
        return new StringBuilder().append(sign).append(SEPARATOR_SIGN).append(CHECK_BOX_SIGN).append(SEPARATOR_SIGN).append(CHECK_BOX_SIGN_BATCHMOVE).toString();
    }

    private boolean isCheckBoxBatchMove(String sign){
        return sign.endsWith(SEPARATOR_SIGN + CHECK_BOX_SIGN + SEPARATOR_SIGN + CHECK_BOX_SIGN_BATCHMOVE);
    }

    private String withOutCheckBoxBatchMove(String sign){
        if (this.isCheckBoxBatchMove(sign)) {
            return sign.substring(0, sign.lastIndexOf(SEPARATOR_SIGN + CHECK_BOX_SIGN + SEPARATOR_SIGN + CHECK_BOX_SIGN_BATCHMOVE));
        }
        return sign;
    }

    private boolean isVector(String sign) {
        return sign.endsWith(SEPARATOR_SIGN + VECTOR_SIGN);
    }

    private String withOutVector(String sign) {
        if (isVector(sign)) {
            return sign.substring(0, sign.lastIndexOf(SEPARATOR_SIGN + VECTOR_SIGN));
        }
        return sign;
    }

    /**
     * Clears the display value and the stored selection of the element behind a control, then
     * re-caches the map.
     */
    private void clearValueBySign(String sign) {
        Map<String, AreaElementInfo> elementInfoMap = this.getAreaElementInfos();
        AreaElementInfo elementInfo = elementInfoMap.get(this.withOutCheckBox(sign));
        if (elementInfo != null) {
            elementInfo.setValue(null);
            elementInfo.remove(MEMBER_LIST);
            this.cacheAreaElementInfos(elementInfoMap);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String itemKey = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue(), newValue = e.getChangeSet()[0].getNewValue();
        // Clearing the business model is undone so the page stays intact; picking another one
        // resets move boxes, drops the cached model metrics, rebuilds the layout from scratch and
        // sets a default style.
        if (BIZMODEL.equals(itemKey)) {
            if (newValue == null && oldValue != null) {     // 清空业务模型 不清空页面
                this.getModel().beginInit();
                this.getModel().setValue(BIZMODEL, oldValue);
                this.getModel().endInit();
            } else {
                this.resetMoveCheckBox();
                this.cacheBizModelMetrics(null);
                this.refreshPage(true);
                this.updateStyleType();
            }
        }
        if (BIZMODEL.equals(itemKey) || USAGE.equals(itemKey)) {
            hideShowSetMetrics();
        }
        // Completes a refusal from beforePropertyChanged by unticking the box and showing the
        // message.
        if (this.isCheckBox(itemKey) && newValue instanceof Boolean && Boolean.parseBoolean(newValue.toString()) && checkBoxMsg != null) {
            this.showTipAndResetValue(itemKey, Boolean.FALSE, checkBoxMsg);
        }

        // 批量移动 全选
        if ((("select_all_" +PAGEPANEL_SIGN).equals(itemKey) || ("select_all_" +VIEWPANEL_SIGN).equals(itemKey) || ("select_all_" +RANKPANEL_SIGN).equals(itemKey)) && newValue instanceof Boolean){
            // The field key "select_all_<panel>" names the panel whose move boxes are ticked or
            // cleared together.
            this.selectAllMoveCheckBox(itemKey, (Boolean)newValue);
        }

        // 更新报表样式
        if(STYLETYPE.equals(itemKey) && null != this.getModel().getValue(BIZMODEL)) {
            // Style changes run inside an init block. They are reverted when a report record
            // exists or the value is emptied. A switch to cross report on a relation model is
            // reverted when the model has no metrics, and for existing areas it is reverted
            // pending the confirmation handled in confirmCallBack; new areas accept it directly.
            this.getModel().beginInit();
            this.getModel().setDataChanged(false);
            if(this.hasReportRecord()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表已存在编制记录，不允许修改样式类型。", "TemplateAreaDesignPlugin_25", "epm-emr-formplugin"));
                this.setValue(itemKey, oldValue);
            } else if (newValue == null) {
                this.setValue(itemKey, oldValue);
            } else {
                hideShowSetMetrics();
                if(!newValue.equals(oldValue)) {
                    if (StyleTypeEnum.CROSSREPORT.getCode().equals(newValue) && this.isRelation()) {
                        if(this.isRelation() && this.getCacheBizModelMetrics().size() == 0){
                            this.getView().showTipNotification(ResManager.loadKDString("业务模型中不存在度量，不允许修改样式类型。", "TemplateAreaDesignPlugin_29", "epm-emr-formplugin"));
                            this.setValue(itemKey, oldValue);
                        } else if(!isNewArea()){
                            this.getModel().setValue(itemKey, oldValue);
                            this.getView().showConfirm(ResManager.loadKDString("列式布局下的行列维设置及相关内容将被清除，请确认是否修改？", "TemplateAreaDesignPlugin_19", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_LIST2TABLE, this));
                            this.getView().updateView(itemKey);
                        }
                    }
                    this.updateMetricsVector();
                }
            }
            this.getModel().endInit();
            this.getView().updateView(STYLETYPE);
        }
    }

    /**
     * Writes straight into the data entity, bypassing the model's setValue, so resetting the box
     * does not run the change handling again.
     */
    private void showTipAndResetValue(String ctrlKey, Object value, String msg) {
        this.getView().showTipNotification(msg);
        this.getModel().beginInit();
        this.getModel().setDataChanged(false);
        this.getModel().getDataEntity().set(ctrlKey, value);
        this.getModel().endInit();
        this.getView().updateView(ctrlKey);
    }

    /**
     * Mirrors a "!cb" tick into the page panel: ticking adds a page info flagged as filter
     * dimension for the row/column element, unticking removes it. A put that replaced an existing
     * entry, or a remove that found nothing, counts as failure and skips the rebuild.
     */
    private void updateFilterDim(Boolean isAdd, String itemKey) {
        Map<String, AreaElementInfo> infoMap = this.getAreaElementInfos();
        String rankDimKey = this.withOutCheckBox(itemKey);
        AreaElementInfo rankDimInfo;
        if ((rankDimInfo = infoMap.get(rankDimKey)) == null) {
            return;
        }
        AreaElementInfo filterDimInfo;
        BizModelFieldBean fieldBean = rankDimInfo.getFieldBean();
        if (fieldBean == null) {       // 基础数据维
            filterDimInfo = new AreaElementInfo(rankDimInfo.getName(), rankDimInfo.getNumber(), rankDimInfo.getEntity(), PAGEPANEL_SIGN, true, false);
        } else {
            filterDimInfo = new AreaElementInfo(fieldBean, PAGEPANEL_SIGN, true, false, rankDimInfo.getEntity());
        }
        boolean isSuccess;
        if (isAdd) {
            isSuccess = infoMap.put(filterDimInfo.getSign(), filterDimInfo) == null;
        } else {
            isSuccess = infoMap.remove(filterDimInfo.getSign()) != null;
        }
        if (isSuccess) {
            // Only an info that is itself a checkbox copy stores the new state as its value.
            if (rankDimInfo.isCheckBox()) { // 行列区域勾选默认显示
                rankDimInfo.setValue(isAdd.toString());
            }
            this.cacheAreaElementInfos(infoMap);
            this.initPage();
        }
    }

    // 非交叉报表隐藏度量设置
    private void hideShowSetMetrics() {
        // The metric button shows only for relation models in cross-report style; in any other
        // case the working metric list is cleared as well.
        boolean displaySetMetrics = this.isRelation() && StyleTypeEnum.CROSSREPORT.getCode().equals(this.getStyleTypeCode());
        this.getView().setVisible(displaySetMetrics, SETMETRICS);
        if (!displaySetMetrics) { // 清理自定义度量
            this.cacheMetrics(null);
        }
    }

    private DataAreaUsageEnum getAreaUsage() {
        return DataAreaUsageEnum.getByValue((String) this.getModel().getValue(USAGE));
    }

    @SuppressWarnings("unused")
    private boolean isQueryUsage() {
        return this.getAreaUsage() == DataAreaUsageEnum.QUERY;
    }

    private AreaElementInfo getAreaElementInfo(String sign) {
        return this.getAreaElementInfos().get(this.withOutCheckBox(sign));
    }

    /**
     * Every change to the map must pass through here to survive the next request; the field and
     * the cache are updated together.
     */
    private void cacheAreaElementInfos(Map<String, AreaElementInfo> infoMap) {
        this.getPageCache().put(ALL, toByteSerialized(infoMap));
        currAreaElementInfos = infoMap;
    }

    /**
     * Returns the live map, so callers that mutate it must call cacheAreaElementInfos afterwards.
     */
    @SuppressWarnings("unchecked")
    public Map<String, AreaElementInfo> getAreaElementInfos() {
        if (currAreaElementInfos == null) {
            if (this.getPageCache().get(ALL) != null) {
                currAreaElementInfos = (Map<String, AreaElementInfo>) this.deSerializedBytes(this.getPageCache().get(ALL));
            } else {
                currAreaElementInfos = new LinkedHashMap<>(16);
            }
        }
        return currAreaElementInfos;
    }

    /**
     * Also clears the control value of each element sign and any page cache entry keyed by that
     * sign before dropping the map.
     */
    public void clearCacheAreaElementInfos() {
        Map<String, AreaElementInfo> areaElementInfos = this.getAreaElementInfos();
        if (areaElementInfos != null) {
            areaElementInfos.keySet().forEach(e -> {
                this.getPageCache().remove(e);
                this.setValue(e, null);
            });
        }
        this.getPageCache().remove(ALL);
        currAreaElementInfos = null;
    }

    /**
     * Never returns null: an empty list is returned for an unknown panel.
     */
    public List<AreaElementInfo> getAreaElementInfosByPanel(String panelSign) {
        List<AreaElementInfo> elementInfos = this.groupAreaElementInfosByPanel(null).get(panelSign);
        return elementInfos == null ? new ArrayList<>(16) : elementInfos;
    }

    /**
     * Always holds the three panels in the order view, page, row/column, each list in map
     * iteration order. elementDrop rebuilds the map in this order, so map order is display order.
     */
    public Map<String, List<AreaElementInfo>> groupAreaElementInfosByPanel(Map<String, AreaElementInfo> elementInfoMap) {
        Map<String, List<AreaElementInfo>> result = new LinkedHashMap<>(16);
        List<AreaElementInfo> viewAreaInfos = new ArrayList<>(16), pageAreaInfos = new ArrayList<>(16), rankAreaInfos = new ArrayList<>(16);
        this.getListAreaElementInfos(elementInfoMap, viewAreaInfos, pageAreaInfos, rankAreaInfos);
        result.put(VIEWPANEL_SIGN, viewAreaInfos);
        result.put(PAGEPANEL_SIGN, pageAreaInfos);
        result.put(RANKPANEL_SIGN, rankAreaInfos);
        return result;
    }

    /**
     * A null target list skips that panel. Returns false only for an empty map, which addArea uses
     * to decide whether to load a layout.
     */
    public boolean getListAreaElementInfos(Map<String, AreaElementInfo> elementInfoMap, List<AreaElementInfo> viewAreaInfos, List<AreaElementInfo> pageAreaInfos, List<AreaElementInfo> rankAreaInfos) {
        if (elementInfoMap == null) {
            elementInfoMap = this.getAreaElementInfos();
        }
        if (MapUtils.isNotEmpty(elementInfoMap)) {
            elementInfoMap.entrySet().forEach(e -> {
                AreaElementInfo elementInfo = e.getValue();
                switch (elementInfo.getPanel()) {
                    case VIEWPANEL_SIGN:
                        if (viewAreaInfos != null) {
                            viewAreaInfos.add(elementInfo);
                        }
                        break;
                    case PAGEPANEL_SIGN:
                        if (pageAreaInfos != null) {
                            pageAreaInfos.add(elementInfo);
                        }
                        break;
                    case RANKPANEL_SIGN:
                        if (rankAreaInfos != null) {
                            rankAreaInfos.add(elementInfo);
                        }
                        break;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Chooses the control for one info. View and page: a checkbox copy with the filter-dimension
     * sign shape becomes a link icon, any other checkbox copy a move box, the rest a text edit on
     * the entity. Row/column: copies flagged "isfdim" become "!cb" boxes, other copies move boxes,
     * "isve" copies link icons, "ismetric" copies metric icons, and the rest locked text boxes.
     */
    private Element fillValueElement(AreaElementInfo info, String sign) {
        String name = info.getName();
        String elementSign = info.getSign();
        String entityNumber = info.getEntity();
        Boolean isFilterDimInfo = info.isFilterDim();
        Element element = null;
        switch (sign) {
            case VIEWPANEL_SIGN:
            case PAGEPANEL_SIGN:
                if (info.isCheckBox()) {
                    // 联动维显示链接符
                    if (this.isFilterDim(elementSign)) {
                        info.put("isve", true);
                        elementSign = elementSign + SEPARATOR_SIGN + VECTOR_SIGN;
                        element = new VectorElement(elementSign, "kdfont kdfont-chaolianjie");

                    } else {        // 批量移动
                        elementSign = this.addCheckBoxBatchMove(elementSign);
                        element = new CheckBox("", elementSign);
                    }
                } else {
                    element = new TextEditElement(name, elementSign, entityNumber);
                }
                break;
            case RANKPANEL_SIGN:
                if (info.isCheckBox()) {
                    // A missing flag defaults to false, so ordinary copies become move boxes.
                    if((Boolean) info.get("isfdim", false)){
                        elementSign = elementSign + SEPARATOR_SIGN + CHECK_BOX_SIGN;
                    }else {
                        elementSign = this.addCheckBoxBatchMove(elementSign);
                    }
                    element = new CheckBox("", elementSign);
                } else {
                    //联动链接符
                    if((Boolean) info.get("isve", false)) {
                        elementSign = elementSign + SEPARATOR_SIGN + VECTOR_SIGN;
                        element = new VectorElement(elementSign, isFilterDimInfo ? "kdfont kdfont-chaolianjie" : "kdfont kdfont-chaolianjie");

                        //度量向量悬浮显示
                    }else if((Boolean) info.get("ismetric", false)) {
                        elementSign = elementSign + SEPARATOR_SIGN + "ismetric";
                        element = new VectorElement(elementSign,"kdfont kdfont-jiliangdanwei");
                    } else {
                        element = new TextEditElement("", elementSign, entityNumber);
                        ((TextEditElement) element).setFieldStyle(2);
                        ((TextEditElement) element).setEditStyle(0);
                        ((TextEditElement) element).setLock("new,edit");
                    }
                }
                break;
        }
        // Tested on the final sign, so signs that gained an icon suffix no longer have the
        // four-part shape and never get the page label.
        boolean isFilterDim = this.isFilterDim(elementSign);
        // 页面维联动元素增加标识
        if (PAGEPANEL_SIGN.equals(sign) && !info.isCheckBox() && null != element && StringUtils.isNotEmpty(element.getName()) && isFilterDim) {
            // Page filter dimensions get a localized "(linked)" label so they can be told apart
            // from plain page dimensions.
            element.setName(String.format(ResManager.loadKDString("%s（联动）", "TemplateAreaDesignPlugin_20", "epm-emr-formplugin"),element.getName()));
        }

        if (element != null) {
            if((Boolean) info.get("isve", false)) {
                element.setCustomStyle(fieldAp -> {
                    fieldAp.setFontSize(16);
                    if (isFilterDimInfo) {
                        fieldAp.setForeColor(FILTERDIM_BACKCOLOR);
                    }
                    fieldAp.setWidth(new LocaleString("30px"));
                    Style style = info.getPanel().equals(RANKPANEL_SIGN) ? this.getCustomStyle("isve") : this.getCustomStyle("pagepanelisve");
                    fieldAp.setStyle(style);
                    fieldAp.setZIndex(999);
                });
            }else if((Boolean) info.get("ismetric", false)) {
                element.setCustomStyle(fieldAp -> {
                    fieldAp.setFontSize(16);
                    fieldAp.setWidth(new LocaleString("30px"));
                    Style style = this.getCustomStyle("ismetric");
                    fieldAp.setStyle(style);
                    fieldAp.setZIndex(999);
                });
            } else{
                boolean isCheckBox = this.isCheckBox(elementSign);
                // Evaluated outside the style callback so it reads the filter-dimension state as
                // it is while the page is built.
                boolean lockCheckBox = this.isImmovableCheckBox(info);
                element.setCustomStyle(fieldAp -> {
                    FieldAp newfilap = (FieldAp) fieldAp;
                    newfilap.setQuickAddNew(false);
                    newfilap.setFireUpdEvt(true);
                    newfilap.setFieldTextAlign("left");
                    newfilap.setTextAlign("left");
                    newfilap.setHeight(new LocaleString("40px"));
                    newfilap.setFontSize(12);
                    Style style = new Style();
                    newfilap.setFireUpdEvt(true);
                    // "!cb" boxes are given an empty visibility setting; move boxes and text boxes
                    // get panel-specific width, alignment and lock.
                    if (isCheckBox) {
                        fieldAp.setVisible("");
                    } else if (RANKPANEL_SIGN.equals(sign)) {
                        if (info.isCheckBox()){
                            fieldAp.setWidth(new LocaleString("30px"));
                            newfilap.setZIndex(1);
                            style = this.getCustomStyle(sign + CHECK_BOX_SIGN);

                            if (lockCheckBox){
                                newfilap.setLock("new,edit");
                            }
                        }else {
                            newfilap.setFieldBackColor("#ffffff");
                            newfilap.setZIndex(0);
                            newfilap.setAlignSelf("center");
                            newfilap.setHeight(new LocaleString("30px"));
                            style = this.getCustomStyle(sign);
                            newfilap.setWidth(new LocaleString("280px"));
                        }
                    } else {
                        if (info.isCheckBox()){
                            fieldAp.setWidth(new LocaleString("30px"));
                            style = this.getCustomStyle(CHECK_BOX_SIGN);
                            if (lockCheckBox){
                                newfilap.setLock("new,edit");
                            }
                        }else {
                            style = this.getCustomStyle(sign);
                            newfilap.setWidth(new LocaleString("280px"));
                        }
                    }
                    newfilap.setLabelDirection("v");
                    newfilap.setStyle(style);
                });
            }
        }
        return element;
    }

    /**
     * Returns spacing per style key; "rankpanelcb" is RANKPANEL_SIGN plus CHECK_BOX_SIGN, and
     * unknown keys get the default spacing.
     */
    private Style getCustomStyle(String styleKey) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        switch (styleKey) {
            case "ismetric":
            case "isve":
                padding.setTop("18px");
                padding.setRight("0px");
                padding.setLeft("10px");
                padding.setBottom("0px");
                margin.setTop("0px");
                margin.setBottom("px");
                margin.setLeft("-36px");
                margin.setRight("0px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
            case "pagepanelisve":
                padding.setTop("23px");
                padding.setRight("0px");
                padding.setLeft("20px");
                padding.setBottom("0px");
                margin.setTop("0px");
                margin.setBottom("0px");
                margin.setLeft("0px");
                margin.setRight("-20px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
            case "rankpanelcb":
                padding.setTop("0px");
                padding.setRight("0px");
                padding.setLeft("20px");
                padding.setBottom("6px");
                margin.setTop("0px");
                margin.setBottom("0px");
                margin.setLeft("0px");
                margin.setRight("0px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
            case "cb":
                padding.setTop("12px");
                padding.setRight("0px");
                padding.setLeft("20px");
                padding.setBottom("0px");
                margin.setTop("0px");
                margin.setBottom("0px");
                margin.setLeft("0px");
                margin.setRight("0px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
            case "rankpanel":
                padding.setTop("0px");
                padding.setRight("0px");
                padding.setLeft("20px");
                padding.setBottom("0px");
                margin.setTop("10px");
                margin.setBottom("5px");
                margin.setLeft("0px");
                margin.setRight("0px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
            default:
                padding.setTop("0px");
                padding.setRight("0px");
                padding.setLeft("20px");
                margin.setTop("10px");
                margin.setBottom("10px");
                margin.setLeft("0px");
                margin.setRight("0px");
                style.setMargin(margin);
                style.setPadding(padding);
                break;
        }
        return style;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // Only the front-end "drop" event is handled; other custom events are ignored.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            this.dealElementDrop(eventArgs);
        }
    }

    /**
     * translateMessage yields [target, source]. When the dragged element's move box is ticked,
     * every ticked element of its panel moves with it; otherwise only the element itself.
     * Cross-panel moves keep only elements that pass checkElementDrop, each refusal showing its
     * own message. If any move succeeds the map is cached, the page rebuilt, the data marked
     * changed and select-all states updated.
     */
    private void dealElementDrop(String eventArgs) {
        String[] msg = DragUtil.translateMessage(eventArgs);
        String target = msg[0], source = msg[1];
        String targetPanel = this.getPanelForEventArgs(target);
        String sourcePanel = this.getPanelForEventArgs(source);
        if (getControl(source) != null) {
            AreaElementInfo sourceElementInfo = getAreaElementInfo(source);
            List<AreaElementInfo> selectedElements = getSelectedMoveInfos(sourcePanel);
            boolean isSelected = selectedElements.contains(sourceElementInfo);
            List<AreaElementInfo> dropInfos = isSelected ? selectedElements : Collections.singletonList(sourceElementInfo);
            // 如果跨区域拖动
            if (!StringUtils.equals(sourcePanel, targetPanel)) {
                //过滤校验不通过的元素
                List<AreaElementInfo> filteredList = dropInfos.stream()
                        .filter(item -> this.checkElementDrop(target, item)).collect(Collectors.toList());
                dropInfos = filteredList;
            }
            if (CollectionUtils.isNotEmpty(dropInfos)) {
                Map<String, AreaElementInfo> elementInfoMap = this.getAreaElementInfos();
                boolean updateCache = false;
                for(AreaElementInfo info : dropInfos) {
                    if(this.elementDrop(info.getSign(), target, elementInfoMap)) {
                        updateCache = true;
                    }
                }
                if (updateCache) {
                    this.cacheAreaElementInfos(elementInfoMap);
                    this.initPage();
                    this.setDataChanged(true);
                    //更新全选状态
                    this.updateDropMoveAll(sourcePanel, targetPanel, isSelected);
                }
            }
        }
    }

    /**
     * Handles four cases. Dropped on its own panel, the element moves to the end. Dropped on
     * another panel, it is appended there with a rebuilt sign and loses its value unless the panel
     * is page. Dropped on an element of another panel, it is inserted before it. Dropped on an
     * element of its own panel, it is removed and reinserted at the target's new index: [A, B, C]
     * with A on C gives [B, A, C].
     */
    private boolean elementDrop(String source, String target, Map<String, AreaElementInfo> elementInfoMap) {
        boolean success = false;
        boolean isPanel = Arrays.asList(ALLPANELS).contains(target);
        AreaElementInfo sourceEle = elementInfoMap.get(source);
        // Target signs may carry "!vector" or "!cb", both stripped to reach the element behind the
        // control.
        AreaElementInfo targetEle = isPanel ? null : elementInfoMap.get(withOutCheckBox(withOutVector(target)));
        String sourcePanel = sourceEle.getPanel();
        String targetPanel = isPanel ? target : elementInfoMap.get(withOutCheckBox(withOutVector(target))).getPanel();

        Map<String, List<AreaElementInfo>> groupByPanel = groupAreaElementInfosByPanel(elementInfoMap);
        List<AreaElementInfo>  sourceList = groupByPanel.get(sourcePanel), targetList = groupByPanel.get(targetPanel);

        if (isPanel && sourcePanel.equals(targetPanel)) {   //如果落到当前区域
            boolean removed = sourceList.remove(sourceEle), added = sourceList.add(sourceEle);
            success = removed && added;
        } else if (isPanel) {   //如果拖动到panel
            boolean removed = sourceList.remove(sourceEle);
            sourceEle.setPanel(targetPanel);
            sourceEle.reBuildSign();

            if (!PAGEPANEL_SIGN.equals(targetPanel)) {
                sourceEle.setValue(null);
                sourceEle.remove(MEMBER_LIST);
            }
            boolean added = targetList.add(sourceEle);
            success = removed && added;
        } else if (!targetPanel.equals(sourcePanel) && targetEle != null) { //跨区域拖到元素前
            boolean removed = sourceList.remove(sourceEle);
            sourceEle.setPanel(targetPanel);
            sourceEle.reBuildSign();
            int targetNum = targetList.indexOf(targetEle);
            if (removed && targetNum >= 0) {
                targetList.add(targetNum, sourceEle);
                success = true;
            }
        } else if (targetPanel.equals(sourcePanel) && targetEle != null) {  //同区域内调整顺序
            int sourceNum = sourceList.indexOf(sourceEle), targetNum = sourceList.indexOf(targetEle);
            if (sourceNum >= 0 && targetNum >= 0 && !targetEle.equals(sourceEle)) {
                sourceList.remove(sourceEle);
                sourceList.add(sourceList.indexOf(targetEle), sourceEle);
                success = true;
            }
        }

        if (success) {
            // An element arriving in, or moved within, the page panel becomes a common page; with
            // more than one area loaded it inherits members from another area or is cleared when
            // none are found.
            if (PAGEPANEL_SIGN.equals(targetPanel)) {
                sourceEle.setCommonPage(true);
                // 公共页面维添加时 以加载的数据区域公共页面维值填充
                if (this.getAreaRanges().size() > 1) {
                    boolean isNewCreateField = sourceEle.getFieldBean() != null && BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(sourceEle.getFieldBean().getCreateType());
                    MultiF7Result f7Result = inheritCommonPage(sourceEle.getNumber(), isNewCreateField, this.getAreaRanges()).p3;
                    sourceEle.setValue(f7Result == null ? null : f7Result.toString());
                    sourceEle.put(MEMBER_LIST, f7Result == null ? null : SerializationUtils.serializeToBase64(f7Result));
                }
            }
            // The map is rebuilt from the panel lists because reBuildSign changed the moved
            // element's key and because insertion order must follow the new display order.
            elementInfoMap.clear();
            for (List<AreaElementInfo> infos : groupByPanel.values()) {
                infos.forEach(e -> {
                    AreaElementInfo info = elementInfoMap.put(e.getSign(), e);
                });
            }
        }
        return success;
    }

    /**
     * 其他数据区域已设为公共页面维时 需与当前业务模型的维度视图一致
     */
    private boolean ensureSameViews(String dimOrFieldNum, String currentBizModelNum, List<IDataAreaSetting> otherAreas) {
        // Example: another area uses dimension D as common page under a business model whose views
        // for D differ from the current one, so the check fails.
        for (IDataAreaSetting as : otherAreas) {
            if (as.getCommonPageDims().contains(dimOrFieldNum) && !TemplateProcessHelper.hasSameViews(this.getModelCache(), dimOrFieldNum, currentBizModelNum, as.getBizModelNum())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    private void afterElementDrop(String target, String source) {
    }


    /**
     * Refuses a drop into the page panel that checkCanAdd2Page rejects; a page element leaving
     * while GETPOVDIM formulas reference it; a metric leaving the row/column panel; and any move
     * into or out of row/column when report records exist. Filter dimensions are never movable.
     */
    public boolean checkElementDrop(String target, AreaElementInfo sourceEle) {
        String targetPanel = this.getPanelForEventArgs(target);
        if (sourceEle != null) {
            if (PAGEPANEL_SIGN.equals(targetPanel)) {
                //检查是否能加入页面维区域
                String msg = TemplateProcessHelper.checkCanAdd2Page(this.getModelId(), this.getBizModelNumber(), this.getArea(), sourceEle.getNumber(), this.getAreaRanges());
                if (msg != null) {
                    this.getView().showErrorNotification(msg);
                    return false;
                }
            } else if(PAGEPANEL_SIGN.equals(sourceEle.getPanel())) {
                // 页面维调整到其他区域时 不允许存在GETPOVDIM引用
                String refDim = TemplateProcessHelper.checkPageDimGetPovDimRef(this.getSheetManager(), Collections.singleton(sourceEle.getNumber()), this.getAreaRanges(false));
                if(refDim != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("页面维\"%s\"已存在GETPOVDIM公式引用，请删除引用后重新操作。", "TemplateAreaDesignPlugin_GetPovDimRef", "epm-emr-formplugin", new Object[]{refDim}));
                    return false;
                }
            } else if(this.getCacheMetrics().contains(sourceEle.getNumber()) && !RANKPANEL_SIGN.equals(targetPanel)) {      // 度量不允许拖到行列维以外的区域
                this.getView().showErrorNotification(ResManager.loadKDString("度量字段不允许拖动到隐藏维或页面维。", "TemplateAreaDesignPlugin_16", "epm-emr-formplugin"));
                return false;
            }
            if(this.hasReportRecord() && (RANKPANEL_SIGN.equals(sourceEle.getPanel()) || RANKPANEL_SIGN.equals(targetPanel))) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在报表记录，不允许新增删除数据区域或修改行列维设置。", "AbstractTemplateProcessPlugin_47", "epm-emr-formplugin"));
                return false;
            }
        }

        //联动维不允许拖动
        Set<String> filterDimNums = this.getFilterDimNums();
        return sourceEle == null || !filterDimNums.contains(sourceEle.getNumber());
    }

    /**
     * Returns the key itself for a panel, the element's panel for an element sign with "!vector"
     * or "!cb" stripped, or null when nothing matches.
     */
    private String getPanelForEventArgs(String key) {
        if (Arrays.asList(ALLPANELS).contains(key)) {
            return key;
        }
        AreaElementInfo elementInfo = this.getAreaElementInfo(this.withOutVector(key));
        return elementInfo != null ? elementInfo.getPanel() : null;
    }

    private void setDataChanged(boolean dataChanged) {
        this.getPageCache().put("dataChanged", dataChanged ? "true" : "false");
    }

    @SuppressWarnings("unused")
    private boolean isDataChanged() {
        return "true".equals(this.getPageCache().get("dataChanged"));
    }

    /**
     * True only when the sign splits into exactly four parts on "!"; appending any suffix such as
     * "!vector" makes five parts and the test fails.
     */
    private boolean isFilterDim(String target) {
        return target.split(SEPARATOR_SIGN).length == 4;
    }

    /**
     * Lazily found as the sheet manager's setting whose range equals the original "area"
     * parameter; it stays null for new areas, so the search repeats on each call.
     */
    private IDataAreaSetting dataAreaSetting = null;

    public IDataAreaSetting getDataAreaSetting() {
        if (dataAreaSetting == null) {
            String area = (String) this.getFormCustomParam("area");
            sm = this.getSheetManager();
            for (IDataAreaSetting as : sm.getAreaRanges()) {
                if (as.getAreaRange().equals(area)) {
                    dataAreaSetting = as;
                    break;
                }
            }
        }
        return dataAreaSetting;
    }

    /**
     * 存在同业务模型的数据区域时取其公共页面维 否则取业务域维度
     */
    public List<String> defaultCommonPageDims() {
        // Example: another area already uses the same business model, so its common page
        // dimensions are reused; otherwise the business domain's dimensions are used.
        String bizModelNumber = this.getBizModelNumber();
        IDataAreaSetting defArea = this.getAreaWithBizModel(bizModelNumber);
        if (defArea != null) {
            return defArea.getCommonPageDims();
        } else {
            return this.getDimsFromBizDomain();
        }
    }

    /**
     * Returns the last matching area when several share the business model.
     */
    private IDataAreaSetting getAreaWithBizModel(String bizModelNumber) {
        IDataAreaSetting area = null;
        for (IDataAreaSetting as : this.getAreaRanges()) {
            if (as.getBizModelNum().equals(bizModelNumber)) {
                area = as;
            }
        }
        return area;
    }

    /**
     * The field value wins; before a model is chosen the "BizModelId" custom parameter is used,
     * and it may be null.
     */
    public Long getBizModelId() {
        Object value = this.getModel().getValue(BIZMODEL);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return (Long) this.getFormCustomParam("BizModelId");
    }

    public String getBizModelNumber() {
        Object value = this.getModel().getValue(BIZMODEL);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return null;
    }

    /**
     * Relation models and extended multi-dimensional models both count as relation here; without a
     * business model the answer is false.
     */
    public boolean isRelation() {
        Object value = this.getModel().getValue(BIZMODEL);
        if (value instanceof DynamicObject) {
            return this.getModelCache().getBizModelById(((DynamicObject) value).getLong("id")).isRelationModelOrExtMultiModel();
        }
        return false;
    }

    /**
     * A set style code decides alone; with no style, a relation model without working metrics is
     * treated as list mode.
     */
    public boolean isRelationListMode(){
        String styleTypeCode = this.getStyleTypeCode();
        return StringUtils.isNotEmpty(styleTypeCode) ? StyleTypeEnum.LISTREPORT.getCode().equals(styleTypeCode) : this.isRelation() && CollectionUtils.isEmpty(this.getCacheMetrics());
    }

    @Override
    public long getModelId() {
        return (Long) this.getFormCustomParam("KEY_MODEL_ID");
    }

    /**
     * Falls back to the page cache when the show parameter lacks the business domain id.
     */
    public Long getBizDomainId() {
        Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_BIZDOMAIN_ID"));
        if (IDUtils.isNull(id)) {
            //从页面缓存获取
            id = IDUtils.toLong(this.getPageCache().get("KEY_BIZDOMAIN_ID"));
        }
        return id;
    }

    /**
     * The business domain dimensions are fetched once and then read back from the page cache as
     * JSON.
     */
    private List<String> getDimsFromBizDomain() {
        List<String> dimsFromBizDomain = new ArrayList<>(16);
        String cached = this.getPageCache().get("dimsFromBizDomain");
        if (StringUtils.isNotEmpty(cached)) {
            dimsFromBizDomain = SerializationUtils.fromJsonString(cached, List.class);
        } else {
            dimsFromBizDomain = TemplateProcessHelper.getDimsFromBizDomain(this.getModelId(), this.getBizDomainId());
            this.getPageCache().put("dimsFromBizDomain", SerializationUtils.toJsonString(dimsFromBizDomain));
        }
        return dimsFromBizDomain;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getClazz(int index) {
        return EmrTemplateInfo.class;
    }

    /**
     * Stored as the string "true" or "false" and read with Boolean.parseBoolean, so an absent
     * entry means no reset.
     */
    protected void resetArea(boolean resetArea) {
        this.getPageCache().put("resetArea", resetArea + "");
    }

    protected boolean isResetArea() {
        return Boolean.parseBoolean(this.getPageCache().get("resetArea"));
    }

    /**
     *  刷新页面行维时 更新移动及勾选框是否选中 同时联动字段增加选中 增加联动提示
     */
    private void updateRankPanelVector(){
        // Runs after every rebuild: restores move-box values saved by cacheMoveCheckBox and styles
        // row/column link icons. Icons of filter dimensions get the highlight colour, an "unlink"
        // tip and a forced-off move box; others get a "link" tip. Values are written in an init
        // block, controls refreshed afterwards, and icon metadata pushed with
        // updateControlMetadata.
        Set<String> filterDimNums = this.getFilterDimNums();

        Map<String, Boolean> checkBoxMap = this.getCacheMoveCheckBox();
        List<String> updateSign = new ArrayList<>(this.getAreaElementInfos().size());
        Map<String, Map<String, Object>> styleMap = new HashMap<>();

        this.getModel().beginInit();
        for (Map.Entry<String,AreaElementInfo> entry : this.getAreaElementInfos().entrySet()) {
            //批量移动复选框状态及是否可移动区域
            if(checkBoxMap.containsKey(entry.getKey()) && null != this.getView().getControl(addCheckBoxBatchMove(entry.getKey()))){
                this.setValue(addCheckBoxBatchMove(entry.getKey()), checkBoxMap.get(entry.getKey()));
                updateSign.add(addCheckBoxBatchMove(entry.getKey()));
            }

            String vectorSign = new StringBuilder().append(entry.getValue().getSign()).append(SEPARATOR_SIGN).append(VECTOR_SIGN).toString();
            //行维勾选为联动维
            if (RANKPANEL_SIGN.equals(entry.getValue().getPanel()) && null != this.getControl(vectorSign)) {
                Map<String, Object> map = new HashMap<>();
                if (filterDimNums.contains(entry.getValue().getNumber())) {
                    map.put("fc", FILTERDIM_BACKCOLOR);
                    map.put("fontClass", "kdfont kdfont-chaolianjie");
                    map.put("tips", getVectorTip("unlink"));
                    // 联动维字段 => 不可移动选中
                    this.setValue(addCheckBoxBatchMove(entry.getValue().getSign()), false);
                    updateSign.add(addCheckBoxBatchMove(entry.getValue().getSign()));
                } else {
                    map.put("fontClass", "kdfont kdfont-chaolianjie");
                    map.put("tips", getVectorTip("islink"));
                }
                if(!map.isEmpty()){
                    styleMap.put(vectorSign, map);
                }
            }
        }
        this.getModel().endInit();
        for (String sign : updateSign) {
            if(null != this.getControl(sign)){
                this.getView().updateView(sign);
            }
        }

        if(!styleMap.isEmpty()){
            for (Map.Entry<String, Map<String, Object>> entry: styleMap.entrySet()){
                this.getView().updateControlMetadata(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 维度或字段勾选固定值
     * @param info AreaElementInfo
     * @return Boolean
     */
    private boolean isImmovableCheckBox(AreaElementInfo info) {
        // Locks the move box of filter-dimension elements, whether detected by sign shape or by
        // number, and select-all skips them.
        Set<String> filterDimNums = this.getFilterDimNums();
        if (null != info && (this.isFilterDim(info.getSign()) || filterDimNums.contains(info.getNumber()))){
            return true;
        }
        return false;
    }

    /**
     * @param info AreaElementInfo
     * @return List
     */
    private List<AreaElementInfo> getMoveInfos(AreaElementInfo info) {
        // Returns the whole ticked group of the info's panel when the info is in it, otherwise
        // just the info; null gives an empty list.
        if (null != info ) {
            List<AreaElementInfo> infos = this.getSelectedMoveInfos(info.getPanel());
            if (infos.contains(info)){
               // move all 全选移动区域的勾选信息
               return infos;
            }
            return Collections.singletonList(info);
        }
        return new ArrayList<>(16);
    }

    /**
     * @param panelSign String
     * @return List
     */
    private List<AreaElementInfo> getSelectedMoveInfos(String panelSign) {
        // Collects, in panel order, the elements whose move box exists and holds true.
        List<AreaElementInfo> infos = new ArrayList<>(16);
        for (AreaElementInfo info : this.getAreaElementInfosByPanel(panelSign)) {
            if (this.isMovedInfo(info)){
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * @param info AreaElementInfo
     * @return Boolean
     */
    private boolean isMovedInfo(AreaElementInfo info){
        if (null != this.getView().getControl(addCheckBoxBatchMove(info.getSign()))){
            Object res = this.getValue(addCheckBoxBatchMove(info.getSign()));
            if (res instanceof Boolean){
                return (Boolean) res;
            }
        }
        return false;
    }

    /**
     * 重设置可批量移动CheckBox选择
     */
    private void resetMoveCheckBox(){
        // Called when the business model changes, so ticks from the previous layout do not carry
        // over.
        this.getModel().beginInit();
        this.getModel().setDataChanged(false);
        for (Map.Entry<String, AreaElementInfo> entry : this.getAreaElementInfos().entrySet()) {
            if (null != this.getView().getControl(addCheckBoxBatchMove(entry.getValue().getSign()))) {
                this.setValue(addCheckBoxBatchMove(entry.getValue().getSign()), false);
            }
        }
        this.getModel().endInit();
    }

    /**
     * "select_all_rankpanel" maps to the "rankpanel" panel; locked filter-dimension boxes keep
     * their state.
     */
    private void selectAllMoveCheckBox(String sign, Boolean status){
        String panelSign = sign.replaceAll("select_all_", "");
        this.getModel().beginInit();
        for (AreaElementInfo info : this.getAreaElementInfosByPanel(panelSign)){
            if(null != info && !this.isImmovableCheckBox(info)){
               this.updateControl(addCheckBoxBatchMove(info.getSign()), status);
            }
        }
        this.getModel().endInit();
    }

    /**
     * 移动区域选中或取消更新全选是否选中
     * @param panelSign String
     * @param newValue Object  单勾选,多勾选
     */
    private void updateMoveAll(String panelSign, Boolean newValue) {
        // Unticking any box clears select-all at once; ticking recounts the whole panel.
        if (Arrays.asList(ALLPANELS).contains(panelSign)) {
            this.getModel().beginInit();
            boolean isSelectALl;
            if(!newValue){
                // 全选全部未选中
                isSelectALl = false;
            }else {
                // 判断移动区域维度是否全部选中
                isSelectALl = isPanelMoveCheckBoxAllSelected(panelSign);
            }
            this.setValue("select_all_" + panelSign, isSelectALl);
            this.getModel().endInit();
            this.getView().updateView("select_all_" + panelSign);
        }
    }

    /**
     * After a cross-panel drop, the target's select-all is cleared; the source's is recomputed,
     * unless the whole ticked group left, in which case it is cleared.
     */
    private void updateDropMoveAll(String sourcePanel, String targetPanel, boolean isSelected){
        // 如果跨区域拖动
        if (!StringUtils.equals(sourcePanel, targetPanel)) {
            String selectAllTargetSign = "select_all_" + targetPanel;
            String selectAllSourceSign = "select_all_" + sourcePanel;
            this.getModel().beginInit();

            if(null != this.getView().getControl(selectAllSourceSign)){
                boolean isAllSelected = false;
                if(!isSelected){
                    isAllSelected = isPanelMoveCheckBoxAllSelected(sourcePanel);
                }
                this.setValue(selectAllSourceSign, isAllSelected);
            }

            if(null != this.getView().getControl(selectAllTargetSign)){
                this.setValue(selectAllTargetSign, false);
            }
            this.getModel().endInit();
            this.getView().updateView(selectAllSourceSign);
            this.getView().updateView(selectAllTargetSign);
        }
    }

    /**
     * 判断移动区域维度是否全部选中
     * @param panelSign String
     * @return boolean  是否全部选中
     */
    private boolean isPanelMoveCheckBoxAllSelected(String panelSign){
        // Elements without a move box and filter dimensions are ignored. The result is true only
        // when at least one eligible element exists and all are ticked: a panel with A ticked and
        // filter dim B gives true, a panel with only B gives false.
        boolean isSelectALl = true;
        List<AreaElementInfo> panelInfos = this.getAreaElementInfosByPanel(panelSign);
        Set<String> filterDimSign  = this.getFilterDimNums();
        int count = 0;
        for (AreaElementInfo panelInfo: panelInfos) {
            if(null == this.getView().getControl(addCheckBoxBatchMove(panelInfo.getSign()))){
                continue;
            }
            Boolean value = (this.getValue(addCheckBoxBatchMove(panelInfo.getSign())) instanceof Boolean)?(Boolean)this.getValue(addCheckBoxBatchMove(panelInfo.getSign())):false;
            // 联动维不参与全选判断
            if(panelInfo.isFilterDim() || filterDimSign.contains(panelInfo.getNumber())){
                continue;
            }
            if(!value){
                isSelectALl = false;
                break;
            }
            count++;
        }

        if(panelInfos.size() == 0 || count == 0){
            isSelectALl = false;
        }
        return isSelectALl;
    }

    /**
     * 缓存可批量移动CheckBox选择
     */
    private void cacheMoveCheckBox(){
        // Read before the page is replaced so updateRankPanelVector can restore the states; a
        // missing or non-boolean value is saved as false.
        Map<String, Boolean> checkBoxMap = new HashMap<>(16);
        for (Map.Entry<String, AreaElementInfo> entry : this.getAreaElementInfos().entrySet()) {
            String boxSign = addCheckBoxBatchMove(entry.getKey());
            if (null != this.getView().getControl(boxSign)) {
                Boolean value = (this.getValue(boxSign) instanceof Boolean) ? (Boolean)this.getValue(boxSign) : false;
                checkBoxMap.put(entry.getKey(), value);
            }
        }
        this.getPageCache().put("move", this.toByteSerialized(checkBoxMap));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> getCacheMoveCheckBox(){
        return StringUtils.isNotEmpty(this.getPageCache().get("move")) ? (Map<String, Boolean>) this.deSerializedBytes(this.getPageCache().get("move")) : new HashMap<>(16);
    }

    private void updateControl(String sign, Object value){
        if (null != this.getView().getControl(sign)) {
            this.setValue(sign, value);
            this.getView().updateView(sign);
        }
    }

    /**
     * Hover text tips: page panel icons and "unlink" share the unlink text and page tips open to
     * the left; unknown keys get an empty text.
     */
    private Tips getVectorTip(String sign) {
        LocaleString tipContent;
        switch (sign) {
            case "islink":
                tipContent = new LocaleString(ResManager.loadKDString("联动", "TemplateAreaDesignPlugin_21", "epm-emr-formplugin"));
                break;
            case PAGEPANEL_SIGN:
            case "unlink":
                tipContent = new LocaleString(ResManager.loadKDString("取消联动", "TemplateAreaDesignPlugin_22", "epm-emr-formplugin"));
                break;
            case "ismetric":
                tipContent = new LocaleString(ResManager.loadKDString("度量", "TemplateAreaDesignPlugin_26", "epm-emr-formplugin"));
                break;
            default:
                tipContent = new LocaleString();
        }
        Tips tip = new Tips("text",new LocaleString(), tipContent, false, new ArrayList<>(16));
        tip.setShowIcon(false);
        tip.setTriggerType("hover");
        tip.setIsConfirm(false);
        tip.setPlace(PAGEPANEL_SIGN.equals(sign) ? "left" : "right");
        return tip;
    }

    /**
     * 绑定业务模型后根据是否关系型设置样式类型默认值
     */
    private void updateStyleType() {
        // Relation models default to list style and others to cross style; the field is editable
        // only for relation models.
        String styleTypeCode = this.isRelation() ? StyleTypeEnum.LISTREPORT.getCode() : StyleTypeEnum.CROSSREPORT.getCode();
        this.getModel().beginInit();
        this.getModel().setDataChanged(false);
        this.getModel().setValue(STYLETYPE, styleTypeCode);
        this.getModel().endInit();
        this.getView().updateView(STYLETYPE);
        this.setEnableStyleType();
    }

    private String getStyleTypeCode(){
        return null != this.getModel().getValue(STYLETYPE) ? this.getModel().getValue(STYLETYPE).toString() : null;
    }

    /**
     * Flattens a cross layout into list mode: rows, then columns, then metrics become the columns,
     * e.g. rows [a], cols [b], metrics [m] give cols [a, b, m].
     */
    private void toListMode(RelationAreaInfo ri){
        List<String> fields = new ArrayList<>();
        fields.addAll(ri.getRows());
        fields.addAll(ri.getCols());
        fields.addAll(ri.getMetrics());
        ri.setCols(fields);
        ri.setRows(new ArrayList<>());
        ri.setMetrics(new ArrayList<>());
    }

    /**
     * inRank true limits the list to metrics already placed in row/column; false allows every
     * metric of the business model.
     */
    private List<QFilter> getBizMetricsFilter(boolean inRank) {
        Long bizModelId = this.getBizModelId();
        BizModelBean bizModelBean = this.getModelCache().getBizModelById(bizModelId);
        Set<String> metricFields = new HashSet<>(16);
        List<String> metrics = this.getBizModelMetrics(bizModelBean);
        if (inRank) {
            this.getAreaElementInfosByPanel(RANKPANEL_SIGN).forEach(e -> {
                if (metrics.contains(e.getNumber())) {
                    metricFields.add(e.getNumber());
                }
            });
        } else {
            metricFields.addAll(metrics);
        }
        return Lists.newArrayList(new QFilter("bizmodel", "=", bizModelId), new QFilter("number", "in", metricFields));
    }

    private List<String> getBizModelMetrics(BizModelBean bizModelBean) {
        List<String> metrics = new ArrayList<>(16);
        if(bizModelBean != null) {
            bizModelBean.getMetricFields().forEach(m -> metrics.add(m.getNumber()));
        }
        return metrics;
    }

    /**
     * An empty cache entry triggers a reload from the model cache; cacheBizModelMetrics(null) on
     * business model change forces that reload.
     */
    @SuppressWarnings("unchecked")
    private List<String> getCacheBizModelMetrics(){
        if (StringUtils.isEmpty(this.getPageCache().get(BIZMODELMETRICS))) {
            List<String> metrics = getBizModelMetrics(this.getModelCache().getBizModelById(this.getBizModelId()));
            this.cacheBizModelMetrics(metrics);
            return metrics;
        }else{
            return (List<String>)this.deSerializedBytes(this.getPageCache().get(BIZMODELMETRICS));
        }
    }

    private void cacheBizModelMetrics(List<String> bizModelMetrics) {
        this.getPageCache().put(BIZMODELMETRICS, bizModelMetrics == null ? null : this.toByteSerialized(bizModelMetrics));
    }

    /**
     * A metric icon shows in list style, or in cross style when its field is among the working
     * metrics.
     */
    private void updateMetricsVector() {
        if (getCacheBizModelMetrics().size() > 0) {
            for (AreaElementInfo info : this.getAreaElementInfosByPanel(RANKPANEL_SIGN)) {
                String elementSign = new StringBuilder().append(info.getSign()).append(SEPARATOR_SIGN).append("ismetric").toString();
                if (null != info && getCacheBizModelMetrics().contains(info.getNumber()) && null != this.getView().getControl(elementSign)) {
                    boolean showMetrics = StyleTypeEnum.LISTREPORT.getCode().equals(this.getStyleTypeCode()) || getCacheMetrics().contains(info.getNumber());
                    this.getView().setVisible(showMetrics, elementSign);
                }
            }
        }
    }

    private Set<String> getFilterDimNums() {
        // Numbers of every filter-dimension info in the map, which holds the page panel infos
        // created by updateFilterDim; an absent map yields an empty set.
        return Optional.ofNullable(this.getAreaElementInfos())
                .map(map -> map.values()
                        .stream()
                        .filter(AreaElementInfo::isFilterDim)
                        .map(AreaElementInfo::getNumber)
                        .collect(Collectors.toSet()))
                .orElseGet(Collections::emptySet);
    }

    public void setEnableStyleType(){
        this.getView().setEnable(this.isRelation(), STYLETYPE);
    }

    /**
     * Splits into at most five parts and swaps part 2 for the row/column panel sign, dropping a
     * following "fd" part: "a!b!pagepanel!fd!x" becomes "a!b!rankpanel!x".
     */
    private String replacePagePanelSign2RankPanel(String sourceSign){
        List<String> signParts = getSignPartBySeparator(SEPARATOR_SIGN, sourceSign, 5);
        return String.join(SEPARATOR_SIGN, replacePanelSign(signParts, RANKPANEL_SIGN, 2));
    }

    private List<String> replacePanelSign(List<String> signParts, String targetSign, int panelSignIndex) {
        if (canBeReplacePanelSign(signParts, targetSign, panelSignIndex)) {
            signParts.set(panelSignIndex, targetSign);
            if ("fd".equals(signParts.get(panelSignIndex + 1))) {
                signParts.remove(panelSignIndex + 1);
            }
        }
        return signParts;
    }

    private Boolean canBeReplacePanelSign(List<String> signParts, String targetSign, int panelSignIndex){
        List<String> allPanels = new ArrayList<>(Arrays.asList(ALLPANELS));
        Boolean canBeReplacePanelSign = signParts.size() >= panelSignIndex + 2 && allPanels.containsAll(new ArrayList<>(Arrays.asList(signParts.get(panelSignIndex), targetSign)));
        return canBeReplacePanelSign;
    }

    private List<String> getSignPartBySeparator(String separatorSign, String sign, int limit){
        return new ArrayList<>(Arrays.asList(sign.split(separatorSign, limit)));
    }

    /**
     * 添加维度时 获取该维度的默认成员
     * 维度为空时 不填充默认数据
     */
    private MultiF7Result getDefaultMember(String fieldOrDimNumber, DimensionBean dimBean, BizModelFieldBean bizModelFieldBean, Boolean isGetRoot) {
        // The view comes from the field's first view, else from the business model dimension's
        // first view; a failed lookup is logged and leaves the view null. With isGetRoot the root
        // member is requested. Returns null when the dimension is null or no default member
        // exists.
        MultiF7Result f7Result = null;
        if (dimBean == null) {
            return f7Result;
        }
        Long viewId = null;
        // 获取视图 兼容关系模型维度和多维模型维度
        if(bizModelFieldBean != null && CollectionUtils.isNotEmpty(bizModelFieldBean.getViewIds())) {
            viewId = (Long) bizModelFieldBean.getViewIds().get(0);
        } else {
            try {
                viewId = (Long) this.getModelCache().getBizModelById(this.getBizModelId()).getBizModelDim(fieldOrDimNumber).getViewIds().get(0);
            } catch (Exception e) {
                log.error("getDefaultMember error:" + e.getMessage(), e);
            }
        }
        IDimension dimension = new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber());
        IDimensionMember defaultDimMember = TemplateProcessHelper.getDefaultDimMember(getModelId(), dimBean.getNumber(), viewId, isGetRoot);
        if (defaultDimMember != null) {
            f7Result = new MultiF7Result(defaultDimMember.getViewId(), defaultDimMember.getViewNumber());
            f7Result.setSelectedMemberList(Collections.singletonList(this.dimMemToEpbsSelMember(defaultDimMember, dimension)));
        }
        return f7Result;
    }
}
