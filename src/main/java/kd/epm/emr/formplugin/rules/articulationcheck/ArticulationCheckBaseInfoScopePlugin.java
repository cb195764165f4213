/*
 * Edits the include and exclude member scopes of a check formula model on a dynamically built
 * page. When new data is created, the plugin caches the business model id, builds one area per
 * scope on the "showpanel" container, and fills the include area from the model's INBOUND member
 * range entries. Each chosen dimension gets a visible text field showing "member.range" pairs and
 * a hidden "_value" field holding the RuleScopeDim as JSON. Clicking the visible field opens the
 * member F7, and the callback rewrites both fields. Saving happens only when another plugin sends
 * a "saveModelScope" message; the model's entries are then rebuilt from the hidden fields of both
 * areas.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkMember;
import kd.epm.emr.business.rules.articulationcheck.Dimension;
import kd.epm.emr.business.rules.articulationcheck.MemberRangeEntry;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.util.PageManageUtil;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

import org.jetbrains.annotations.NotNull;

public class ArticulationCheckBaseInfoScopePlugin
        extends AbstractEmrBaseFormPlugin
        implements DynamicPage, TabSelectListener, IConsumerService, IPluginProviderService {

    /**
     * Used as the user-defined sign of the include area, as a scope prefix for field keys, and as
     * the tab key that isIncludeScope compares against.
     */
    private static final String INCLUDE_SCOPE = "includescope";
    /**
     * Suffix test in propertyChanged: any property whose name ends with this clears its page-cache
     * entry when set to null or empty.
     */
    private static final String SCOPE = "scope";
    private static final String EXCLUDE_SCOPE = "excludescope";
    /**
     * Page-cache key holding "1" once dimChanged has run; isDimChanged reads it back.
     */
    private static final String DIM_CHANEGD_FLAG = "dimChangedFlag";
    private static final String CACHE_TABSELECT = "cache_tabselect";
    /**
     * Multi-basedata field listing the include tab's dimensions; EXCLUDE_DIMENSION is its
     * counterpart for the exclude tab, and getDimensionSign picks between them by the current tab.
     */
    private static final String DIMENSION = "dimension";
    private static final String EXCLUDE_DIMENSION = "exclude_dimension";
    /**
     * Page-cache key for the business model id, written in afterCreateNewData and read when
     * filtering dimensions and member views.
     */
    private static final String CACHE_BUSINESSMODEL_ID = "cache_businessmodel_id";

    /**
     * Per-instance holder for the deserialized model; getChkFormulaModel fills it lazily from the
     * page cache or the form parameter.
     */
    private ChkFormulaModel articulationCheckModel;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab switches drive tabSelected, and the "dimtool" toolbar items drive itemClick (add or
        // delete a dimension).
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("dimtool");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Rebinds the stored page's control mapping to the view on each initialization, so
        // dynamically added fields are known before other events use them; nothing is done before
        // a page exists.
        if (this.getPage(this.getView()) != null) {
            this.getPage(this.getView()).bindCtrlMapping(this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The form must be opened with a "businessmodel_id" parameter; toString on a missing one
        // throws.
        this.getPageCache().put(CACHE_BUSINESSMODEL_ID, this.getFormCustomParam("businessmodel_id").toString());

        // buildPage must run first: buildTab and addScope look up areas on the stored page and
        // would find none otherwise.
        buildPage();
        buildTab(INCLUDE_SCOPE);

        // The include scope is shown first, so only INBOUND entries are loaded here; exclude
        // entries load when their tab is selected.
        ChkFormulaModel chkFormulaModel = this.getChkFormulaModel();
        this.getPageCache().putBigObject("model", (String) this.getFormCustomParam("checkmodel"));
        addScope(chkFormulaModel, INCLUDE_SCOPE);
    }

    /**
     * 获取对账公式模型
     *
     * @return {ChkFormulaModel}
     */
    private ChkFormulaModel getChkFormulaModel() {
        // Lookup order is the instance field, then the serialized page-cache copy, then the
        // "checkmodel" form parameter; the result is null when none of them holds a value.
        if (this.articulationCheckModel != null) {
            return this.articulationCheckModel;
        }

        String serializedCheckModel = this.getPageCache().getBigObject("checkmodel");
        if (StringUtils.isNotEmpty(serializedCheckModel)) {
            articulationCheckModel = (ChkFormulaModel) deSerializedBytes(serializedCheckModel);
        } else {
            Object customParam = this.getFormCustomParam("checkmodel");
            if (Objects.nonNull(customParam)) {
                String customParamSerializedCheckModel = customParam.toString();
                if (StringUtils.isNotEmpty(customParamSerializedCheckModel)) {
                    articulationCheckModel = (ChkFormulaModel) deSerializedBytes(customParamSerializedCheckModel);
                    // Copying the parameter into the page cache lets later requests, which get a
                    // fresh plugin instance, deserialize the model without the parameter.
                    this.getPageCache().putBigObject("checkmodel", customParamSerializedCheckModel);
                }
            }
        }

        return articulationCheckModel;
    }

    /**
     * 添加范围
     *
     * @param chkFormulaModel 对账公式模型
     * @param scope                      范围标识
     */
    private void addScope(ChkFormulaModel chkFormulaModel, String scope) {
        // Loads the model's entries for one scope and shows each one as a panel field pair plus a
        // row in the current tab's dimension list.
        List<RuleScopeDim> ruleScopeDims = this.toRuleScopeDim(chkFormulaModel, scope);


        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue(getDimensionSign());
        ruleScopeDims.forEach((ruleScopeDim) -> {
            // Dimension ids in the entries must exist in the model cache; the bean supplies the
            // number used to build field keys and the display name.
            DimensionBean dimensionBean = (DimensionBean) epbsModelCache.getDimensionById(LongUtil.toLong(ruleScopeDim.getId()));
            this.addDimToPanel(dimensionBean.getNumber(), scope);
            ruleScopeDim.setName(dimensionBean.getNameString());
            ruleScopeDim.setNumber(dimensionBean.getNumber());
            // Hidden field gets the full JSON so the member F7 can preselect, and saveScope can
            // rebuild, the exact members.
            this.getModel().setValue(getHiddenKey(buildF7Sign(scope, dimensionBean.getNumber())), JSONUtils.toString(ruleScopeDim));
            String memberStr = this.generateMemberStr2(ruleScopeDim);
            this.getModel().setValue(buildF7Sign(scope, dimensionBean.getNumber()), memberStr);
            // Each scope dimension is appended as a new basedata row holding only the dimension
            // id; the whole collection is then written back in one setValue.
            DynamicObject item = new DynamicObject(value.getDynamicObjectType());
            DynamicObject dimBasedata = BusinessDataServiceHelper.newDynamicObject("emr_dimension");
            dimBasedata.set("id", dimensionBean.getId());
            item.set("fbasedataid", dimBasedata);
            value.add(item);
        });
        this.getModel().setValue(this.getDimensionSign(), value);
    }

    /**
     * 构建 F7 显示的成员字符串
     *
     * @param ruleScopeDim {RuleScopeDim}
     * @return {String}
     */
    private String generateMemberStr(RuleScopeDim ruleScopeDim) {
        // Joins each member as "name.rangeName" using the names stored in the RuleMember itself,
        // e.g. members Cash and Bank with range name R give "Cash.R,Bank.R"; a null member list
        // gives "".
        return ruleScopeDim.getMembers() == null ? "" : ruleScopeDim.getMembers()
                .stream()
                .map((x) -> x.getName() + "." + x.getRangeName())
                .collect(Collectors.joining(","));
    }

    /**
     * 构建 F7 显示的成员字符串
     *
     * @param ruleScopeDim {RuleScopeDim}
     * @return {String}
     */
    private String generateMemberStr2(RuleScopeDim ruleScopeDim) {
        // Unlike generateMemberStr, resolves each member's display name from the member cache by
        // id, so the text shows the current name rather than the one saved in the model; every
        // member id must exist in that cache.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), LongUtil.toLong(ruleScopeDim.getId()));
        return ruleScopeDim.getMembers() == null ? "" : ruleScopeDim.getMembers()
                .stream()
                .map((x) -> {
                    String name = epbsMemberCache.getMember(LongUtil.toLong(x.getId())).getNameString();
                    return name + "." + x.getRangeName();
                })
                .collect(Collectors.joining(","));
    }

    /**
     * 数据转换
     *
     * @param chkFormulaModel 对账公式模型
     * @param scope                      范围标识
     * @return {List<RuleScopeDim>}
     */
    private List<RuleScopeDim> toRuleScopeDim(ChkFormulaModel chkFormulaModel, String scope) {
        List<MemberRangeEntry> inboundRanges;
        // "includescope" selects INBOUND entries; any other scope sign, including "excludescope",
        // selects OUTBOUND ones.
        if (INCLUDE_SCOPE.equals(scope)) {
            inboundRanges = chkFormulaModel.getMemberRangeEntriesByType(MemberRangeTypeEnum.INBOUND.getType());
        } else {
            inboundRanges = chkFormulaModel.getMemberRangeEntriesByType(MemberRangeTypeEnum.OUTBOUND.getType());
        }
        List<RuleScopeDim> ruleScopeDims = inboundRanges.stream().map(MemberRangeEntry::toRuleScopeDim).collect(Collectors.toList());
        return ruleScopeDims;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String dimensionSign = this.getDimensionSign();
        DynamicObjectCollection doc;
        switch (key) {
            case "bar_adddim":
                MulBasedataEdit bs = this.getControl(dimensionSign);
                // Collects the dimension numbers the basedata selector may offer: the business
                // model domain's dimensions plus the report scheme's record dimensions.
                Set<String> dimensionNumbers = new HashSet<>(16);
                Long businessModelId = LongUtil.toLong(this.getPageCache().get(CACHE_BUSINESSMODEL_ID));
                if (IDUtils.isNotNull(businessModelId)) {
                    EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
                    Set<Long> dimensions = emrModelCache.getBizModelDomainById(businessModelId).getDimensions();
                    // 只取数据范围的维度
                    if (CollectionUtils.isNotEmpty(dimensions)) {
                        for (Long dimensionId : dimensions) {
                            DimensionBean dimension = (DimensionBean) emrModelCache.getDimensionById(dimensionId);
                            dimensionNumbers.add(dimension.getNumber());
                        }
                    }
                }

                // 追加报表方案中的维度
                long reportSchemeId = (long) this.getFormCustomParam("rptscheme_id");
                LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(reportSchemeId);
                dimensionNumbers.addAll(map.keySet());

                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                // With no collected numbers the filter falls back to every dimension of the model;
                // otherwise it also restricts by number.
                if (!dimensionNumbers.isEmpty()) {
                    qFilter = qFilter.and("number", "in", dimensionNumbers);
                }
                bs.setQFilter(qFilter);
                // Opens the selector on the current tab's dimension field; the chosen rows arrive
                // through propertyChanged.
                bs.click();
                break;
            case "bar_deldim":
                doc = (DynamicObjectCollection) this.getModel().getValue(dimensionSign);
                if (doc == null || doc.isEmpty()) {
                    return;
                }
                // Deletes only the last listed dimension, then removes its panel field and its
                // model entries via removeDimFromPanel.
                DynamicObject remove = doc.remove(doc.size() - 1);
                String number = remove.getDynamicObject("fbasedataid").getString("number");
                this.removeDimFromPanel(number);
                // An emptied collection is stored as null rather than as an empty collection.
                if (doc.isEmpty()) {
                    this.getModel().setValue(dimensionSign, null);
                } else {
                    this.getModel().setValue(dimensionSign, doc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取维度标识
     *
     * @return {String}
     */
    @NotNull
    private String getDimensionSign() {
        return this.isIncludeScope() ? DIMENSION : EXCLUDE_DIMENSION;
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        // Strips the "tabpageap" prefix so the remainder matches an area's user-defined sign, e.g.
        // "tabpageapexcludescope" becomes "excludescope".
        String sign = key.replace("tabpageap", "");
        buildTab(sign);
        ChkFormulaModel chkFormulaModel = this.getChkFormulaModel();
        // Reloads that scope's entries from the model into the panel and dimension list each time
        // the tab is selected.
        this.addScope(chkFormulaModel, sign);
    }

    /**
     * 构建页面
     */
    protected void buildPage() {
        Page page = new Page();
        // 包含范围
        Area area = new Area("showpanel", 1);
        area.setUserDefindSign(INCLUDE_SCOPE);
        page.addArea(area);

        // 排除范围
        Area area3 = new Area("showpanel", 2);
        area3.setUserDefindSign(EXCLUDE_SCOPE);
        page.addArea(area3);

        // 设置 page 并更新
        page.updatePage(this.getView());
        setPage(this.getView(), page);
    }

    /**
     * 构建标签项
     *
     * @param sign 范围标识
     */
    protected void buildTab(String sign) {
        Page page = this.getPage(this.getView());
        if (page == null) {
            page = new Page();

        }
        // Removes the area and adds it again so it moves to the end of the area list before the
        // page is stored and pushed to the view.
        Area area = PageManageUtil.findAreaByUserDefindSign(page, sign);
        page.getAreaList().remove(area);
        page.addArea(area);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 构建F7标识
     *
     * @param type   范围类型
     * @param number 维度编码
     * @return {String}
     */
    private String buildF7Sign(String type, String number) {
        // Field keys are the scope sign plus the dimension number in lower case, e.g.
        // ("includescope", "Entity") gives "includescopeentity"; the same rule must be used
        // wherever a key is rebuilt.
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Supplies a clone of the original entity type as this form's type; a clone failure is
            // rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            // Text-edit elements get a TextEdit built here with this plugin as click listener,
            // which is how clicks on scope fields reach click; other page elements supply their
            // own control.
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(this.getView()));
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(key);
            // Only text-edit elements open the member F7; the key is rebuilt from the current tab
            // and the element's dimension number rather than taken from the control key.
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                Tab tabap = this.getControl("tabap");
                String currentTab = tabap.getCurrentTab();
                String number = ((TextEditElement) c).getNumber();
                String sign = buildF7Sign(currentTab, number);
                showMembersF7(sign, number);
            }
        }


    }

    /**
     * 显示成员选择器
     *
     * @param sign      控件标识
     * @param dimNumber 维度编码
     */
    private void showMembersF7(String sign, String dimNumber) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        DimensionBean dimension = emrModelCache.getDimension(dimNumber);
        // The hidden JSON gives the current selection so the F7 opens with those members checked;
        // each member's range must parse as an int.
        String memStr = (String) this.getModel().getValue(getHiddenKey(sign));
        List<SelectedData> selectedDataList = new ArrayList<>(16);
        Long dimId = dimension.getId();
        if (kd.epm.epbs.common.util.StringUtils.isNotBlank(memStr)) {
            RuleScopeDim scopeDim = (RuleScopeDim) JSONUtils.parse(memStr, RuleScopeDim.class);
            if (scopeDim != null && scopeDim.getMembers() != null) {
                List<RuleMember> members = scopeDim.getMembers();
                for (RuleMember member : members) {
                    selectedDataList.add(new SelectedData(dimId, LongUtil.toLong(member.getId()), Integer.parseInt(member.getRange())));
                }
            }
        }
        Long businessModelId = LongUtil.toLong(this.getPageCache().get(CACHE_BUSINESSMODEL_ID));
        // The model id is converted from text with Long.valueOf, so it must be numeric.
        EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(Long.valueOf(this.getModelId()), dimNumber);
        // View filters come from the business model domain's view map for this dimension; the
        // cached business model id must therefore be set.
        f7params.setViewFilterList((List) EmrModelCacheHelper.get(this.getModelId()).getBizModelDomainById(businessModelId).getDimViewMap().get(dimId));
        if (CollectionUtils.isNotEmpty(selectedDataList)) {
            f7params.setSelectedMembers(selectedDataList);
        }
        f7params.setEnableView(true);
        f7params.setClearSelectWhenChangeView(true);
        f7params.setReturnAllData(true);
        f7params.setVerifyPermission(true);
        f7params.setMultiSelect(true);
        f7params.setShowCustomProperty(false);
        // The field key travels as the callback action id so closedCallBack knows which field pair
        // to rewrite.
        CloseCallBack closeCallBack = new CloseCallBack(this, sign);
        NewF7Utils.openF8(this.getView(), f7params, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        Element c = this.getPage(this.getView()).findElementBySign(key);
        Object returnData = cb.getReturnData();
        // Acts only when the action id names a text-edit element and the F7 returned a
        // multi-select result; a cancel or any other return leaves the fields unchanged.
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass()) && returnData instanceof MultiF7Result) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
            MultiF7Result result = (MultiF7Result) returnData;
            RuleScopeDim scopeDim = new RuleScopeDim();
            // Dimension id, name and number are rewritten for every selected member, so they end
            // with the last member's values; every member comes from the one dimension the F7 was
            // opened for.
            for (EpbsSelectedMember obj : result.getSelectedMemberList()) {
                DimensionBean dimensionById = (DimensionBean) emrModelCache.getDimensionById(obj.getDimId());
                scopeDim.setId(Long.toString(obj.getDimId()));
                scopeDim.setName(obj.getDimName());
                scopeDim.setNumber(dimensionById == null ? "" : dimensionById.getNumber());
                RuleMember member = new RuleMember();
                member.setName(obj.getName());
                member.setNumber(obj.getNumber());
                member.setId(obj.getId().toString());
                member.setViewNumber(obj.getViewNumber());
                member.setRange(obj.getScope() + "");
                // The range name is resolved from RangeEnum by the numeric scope, and member range
                // is stored as its text form.
                member.setRangeName(RangeEnum.getRangeByVal(obj.getScope()).getName());
                member.setType(obj.getType());
                List<RuleMember> members = scopeDim.getMembers();
                if (members != null) {
                    members.add(member);
                } else {
                    scopeDim.setMembers(new ArrayList<>(Collections.singletonList(member)));
                }
            }
            // An empty selection leaves the member list null, giving an empty display string and a
            // JSON scope with no members.
            String memberStr = this.generateMemberStr(scopeDim);
            String memberHiddenValue = JSONUtils.toString(scopeDim);
            this.getModel().setValue(key, memberStr);
            this.getModel().setValue(getHiddenKey(key), memberHiddenValue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fires for both dimension lists; it rebuilds the current tab's area from the new
        // collection and prefills newly added dimensions.
        if (DIMENSION.equals(e.getProperty().getName()) || EXCLUDE_DIMENSION.equals(e.getProperty().getName())) {
            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            List<Map<String, String>> mapList = new ArrayList<>(10);
            Page page = this.getPage(this.getView());
            Tab tabap = this.getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            Area area = PageManageUtil.findAreaByUserDefindSign(page, currentTab);

            // Old numbers come from every text-edit element in the area, including the hidden ones
            // whose number carries the "_value" suffix.
            List<String> olddimsign = new ArrayList<>();
            List<String> newdimsign = new ArrayList<>();
            for (Element ele : area.getElementListList()) {
                if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                    String number = ((TextEditElement) ele).getNumber();
                    olddimsign.add(number);
                }
            }
            // The area is emptied and pushed to the view before the dimensions are re-added one by
            // one in collection order.
            area.getElementListList().clear();
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
            for (DynamicObject obj : doc) {
                String number = ((DynamicObject) obj.get("fbasedataid")).getString("number");
                String name = ((DynamicObject) obj.get("fbasedataid")).getString("name");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("number", number);
                mapList.add(map);
                addDimToPanel(number, currentTab);
                // A number found in the old list is kept and struck off; anything not found is
                // new. E.g. old [A, B] and new [B, C] leave A in olddimsign and put C in
                // newdimsign.
                if (!olddimsign.remove(number)) {
                    newdimsign.add(number);
                }
            }
            // Numbers left over belong to dropped dimensions; their field keys are removed from
            // the page cache.
            for (String ent : olddimsign) {
                String sign = this.buildF7Sign(currentTab, ent);
                this.getPageCache().remove(sign);
            }
            if (!newdimsign.isEmpty()) {
                // Report scheme member ranges are loaded once per page into the global cache under
                // the page id plus "bar_adddim", then reused on later changes.
                Map<String, List<IDimensionMember>> memberRanges = (Map) GlobalCacheServiceHelper.getOrLoadNode(this.getView().getPageId() + "bar_adddim", () -> {
                    long reportSchemeId = (long) this.getFormCustomParam("rptscheme_id");
                    return ReportSchemeProvider.getMemberRanges(reportSchemeId);
                });

                for (String ent : newdimsign) {
                    String sign = this.buildF7Sign(currentTab, ent);
                    // Only the include dimension list is prefilled from the report scheme, and
                    // property-type quote members are filtered out first.
                    if (DIMENSION.equals(e.getProperty().getName()) && memberRanges.containsKey(ent)) {
                        List<IDimensionMember> dimensionMembers = memberRanges.get(ent)
                                .stream()
                                .filter(m -> !m.getType().equals(QuoteTypeEnum.PROPERTY.getValue()))
                                .collect(Collectors.toList());
                        RuleScopeDim scopeDim = this.buildRuleScopeDimByDimensionMembers(ent, dimensionMembers);
                        if (scopeDim != null) {
                            String memberStr = this.generateMemberStr(scopeDim);
                            String memberHiddenValue = JSONUtils.toString(scopeDim);
                            this.getModel().setValue(sign, memberStr);
                            this.getModel().setValue(getHiddenKey(sign), memberHiddenValue);
                        } else {
                            // A single space is written when nothing can be prefilled, both for
                            // exclude dimensions and for dimensions with no non-property members.
                            this.getModel().setValue(sign, " ");
                        }
                    } else {

                        this.getModel().setValue(sign, " ");
                    }
                }
            }
            // Sends the full current dimension list as name/number maps to the
            // "emr_artcheck_formula" form under the "dimChanged" operation.
            this.sendMessage("emr_artcheck_formula", new EpbsContext("dimChanged", mapList));
        }
        if (e.getProperty().getName().endsWith(SCOPE)) {
            // A null value or an empty string stores null in the page cache under the property
            // name.
            if (e.getChangeSet()[0].getNewValue() == null || kd.epm.epbs.common.util.StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                this.getPageCache().put(e.getProperty().getName(), null);
            }
        }
    }

    /**
     * 添加维度到面板
     *
     * @param number 编码
     * @param tab    范围标识
     */
    private void addDimToPanel(String number, String tab) {
        Page page = this.getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, tab);

        // The dimension's type decides the entity the visible field's member tree comes from.
        DimensionBean dimension = EpbsModelCacheHelper.get(this.getModelId()).getDimension(number);
        String entityNumber = dimension.getDimType().getMemberTreeFrom();
        TextEditElement map_dim = new TextEditElement(dimension.getNameString(), this.buildF7Sign(tab, number), entityNumber);
        map_dim.setNumber(number);
        map_dim.setLabelDirection("v");

        // The hidden twin has visibility "audit" and a "_value" sign and number; saveScope skips
        // it by its non-null visibility and reads it through the visible field's key.
        TextEditElement hiddenMapDim = new TextEditElement(dimension.getNameString(), getHiddenKey(this.buildF7Sign(tab, number)), "");
        hiddenMapDim.setNumber(getHiddenKey(number));
        hiddenMapDim.setVisible("audit");
        hiddenMapDim.setLabelDirection("v");
        area.addElement(map_dim);
        area.addElement(hiddenMapDim);
        // As in buildTab, the area is moved to the end of the list before the page is stored and
        // pushed to the view.
        page.getAreaList().remove(area);
        page.addArea(area);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 从面板中删除维度
     *
     * @param number 编码
     */
    private void removeDimFromPanel(String number) {
        Tab tabap = this.getControl("tabap");
        // Works on the current tab, so it affects only the scope being shown.
        String tab = tabap.getCurrentTab();
        Page page = this.getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, tab);
        String sign = this.buildF7Sign(tab, number);
        // Only the element whose sign equals the visible field key is removed; both field values
        // are then cleared.
        area.getElementListList().removeIf(ele -> ele.getSign().equals(sign));
        page.updatePage(this.getView());
        this.getModel().setValue(sign, null);
        this.getModel().setValue(getHiddenKey(sign), null);

        String boundType = this.isIncludeScope() ? MemberRangeTypeEnum.INBOUND.getType() : MemberRangeTypeEnum.OUTBOUND.getType();

        ChkFormulaModel chkFormulaModel = this.getChkFormulaModel();
        List<MemberRangeEntry> ranges = chkFormulaModel.getMemberRangeEntriesByType(boundType);
        // Also drops the model's entries for this dimension in the current scope type and
        // re-caches the serialized model under "checkmodel".
        ranges.removeIf(entry -> entry.getDimension().getNumber().equals(number));
        this.getPageCache().put("checkmodel", toByteSerialized(chkFormulaModel));
    }

    /**
     * 保存对账公式模型
     *
     * @param param 对账公式模型
     * @return {boolean}
     */
    private boolean saveModel(Object param) {
        ChkFormulaModel model = (ChkFormulaModel) param;
        // Validation runs before any entry is rewritten, so a failure leaves the model's member
        // ranges untouched; the exception propagates to the message sender.
        this.checkBasic(model);
        this.saveScope(model);
        return true;
    }

    /**
     * 校验基础信息
     *
     * @param model 对账公式模型
     */
    private void checkBasic(ChkFormulaModel model) {
        // Number is checked before name, so only the first missing field is reported.
        if (kd.epm.epbs.common.util.StringUtils.isEmpty(model.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请填写编码。", "ChechedBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
        } else if (kd.epm.epbs.common.util.StringUtils.isEmpty(model.getName())) {
            throw new KDBizException(ResManager.loadKDString("请填写名称。", "ChechedBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 保存范围
     *
     * @param model 对账公式模型
     */
    private void saveScope(ChkFormulaModel model) {
        Page page = this.getPage(this.getView());
        Area includeScope = PageManageUtil.findAreaByUserDefindSign(page, INCLUDE_SCOPE);
        Area excludeScope = PageManageUtil.findAreaByUserDefindSign(page, EXCLUDE_SCOPE);
        // Include fields become INBOUND entries and exclude fields OUTBOUND ones, matching the
        // split used by toRuleScopeDim.
        saveScope(model, includeScope.getElementListList(), MemberRangeTypeEnum.INBOUND.getType());
        saveScope(model, excludeScope.getElementListList(), MemberRangeTypeEnum.OUTBOUND.getType());
    }

    /**
     * 保存范围
     *
     * @param model 对账公式模型
     * @param eles  元素
     * @param type  范围类型
     */
    private void saveScope(ChkFormulaModel model, List<Element> eles, String type) {
        // Replaces rather than merges: all existing entries of this type are removed first.
        model.getMemberRangeEntries().removeAll(model.getMemberRangeEntriesByType(type));

        // One entry collects the members of every dimension in the area, and it is added to the
        // model even when no member was collected.
        MemberRangeEntry mbr = new MemberRangeEntry(model);
        for (Element ele : eles) {
            String visible = ele.getVisible();
            // Elements with any visibility set, the hidden "_value" twins, are skipped; only
            // visible fields lead to their hidden JSON.
            if (visible != null) {
                continue;
            }
            String ruleScopeStr = (String) this.getModel().getValue(getHiddenKey(ele.getSign()));
            if (ruleScopeStr != null) {
                RuleScopeDim ruleScopeDim = (RuleScopeDim) JSONUtils.parse(ruleScopeStr, RuleScopeDim.class);
                this.addScopeMember(ruleScopeDim, mbr, type);
            }
        }
        model.addMemberRangeEntries(mbr);
    }

    /**
     * 添加范围成员
     *
     * @param ruleScopeDim {RuleScopeDim}
     * @param mbr          成员范围条目
     * @param type         范围类型
     */
    public void addScopeMember(RuleScopeDim ruleScopeDim, MemberRangeEntry mbr, String type) {
        // A missing parsed dimension or member list contributes nothing to the entry.
        if (ruleScopeDim == null || ruleScopeDim.getMembers() == null) {
            return;
        }

        // Each member becomes a ChkMember with its own Dimension copy, the range parsed as an int
        // scope, and the given bound type; the entry's dimension ends as the last member's.
        for (RuleMember selectedMember : ruleScopeDim.getMembers()) {
            Dimension dim = new Dimension();
            dim.setId(LongUtil.toLong(ruleScopeDim.getId()));
            dim.setNumber(ruleScopeDim.getNumber());
            dim.setName(ruleScopeDim.getName());
            ChkMember member = new ChkMember();
            member.setDimension(dim);
            member.setScope(Integer.parseInt(selectedMember.getRange()));
            member.setId(LongUtil.toLong(selectedMember.getId()));
            member.setName(selectedMember.getName());
            member.setNumber(selectedMember.getNumber());
            member.setMembboundtype(type);
            mbr.addMembProperty(member);
            mbr.setDimension(dim);
        }
    }

    /**
     * 设置维度状态为已修改
     */
    private void dimChanged() {
        // Writes "1" only when the flag is not already "1".
        if (this.getPageCache().get(DIM_CHANEGD_FLAG) == null || !"1".equals(this.getPageCache().get(DIM_CHANEGD_FLAG))) {
            this.getPageCache().put(DIM_CHANEGD_FLAG, "1");
        }
    }

    /**
     * 判断维度是否修改
     *
     * @return {boolean}
     */
    private boolean isDimChanged() {
        return "1".equals(this.getPageCache().get(DIM_CHANEGD_FLAG));
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // The message data is a list whose first element is the model; it is validated and
        // rewritten in place, then returned as the result data. Any other operation key gets a
        // default result.
        if ("saveModelScope".equals(context.getOpKey())) {
            List<Object> objs = (List<Object>) context.getData();
            this.saveModel(objs.get(0));
            return new EpbsOperationResult(true, "", objs.get(0));
        }
        return new EpbsOperationResult();
    }

    /**
     * 是否包含范围
     *
     * @return {boolean}
     */
    private boolean isIncludeScope() {
        Tab tabap = this.getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // True only when the current tab key is exactly "includescope"; every other key counts as
        // the exclude scope.
        return INCLUDE_SCOPE.equals(currentTab);
    }

    /**
     * 获取隐藏字段键
     *
     * @param key 键
     * @return {String}
     */
    private String getHiddenKey(String key) {
        // Hidden field keys append "_value", e.g. "includescopeentity" gives
        // "includescopeentity_value".
        return key + "_value";
    }

    /**
     * 通过成员范围列表，构造维度范围
     *
     * @param dimNum           维度编码
     * @param dimensionMembers 成员范围列表
     * @return {RuleScopeDim}
     */
    private RuleScopeDim buildRuleScopeDimByDimensionMembers(String dimNum, List<IDimensionMember> dimensionMembers) {
        // Null or empty member lists yield null, which propertyChanged turns into a blank field.
        if (CollectionUtils.isEmpty(dimensionMembers)) {
            return null;
        }
        RuleScopeDim scopeDim = new RuleScopeDim();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        DimensionBean dimension = emrModelCache.getDimension(dimNum);

        // Dimension id, name and number come from the model cache by number and are the same on
        // each pass; each member keeps its id, view number, scope and type for the F7
        // preselection.
        for (IDimensionMember dimensionMember : dimensionMembers) {
            scopeDim.setId(dimension.getId() + "");
            scopeDim.setName(dimension.getNameString());
            scopeDim.setNumber(dimension.getNumber());
            RuleMember member = new RuleMember();
            member.setName(dimensionMember.getName());
            member.setNumber(dimensionMember.getNumber());
            member.setId(dimensionMember.getId() + "");
            member.setViewNumber(dimensionMember.getViewNumber());
            member.setRange(dimensionMember.getScope() + "");
            member.setRangeName(RangeEnum.getRangeByVal(dimensionMember.getScope()).getName());
            member.setType(dimensionMember.getType());
            List<RuleMember> members = scopeDim.getMembers();
            if (members != null) {
                members.add(member);
            } else {
                scopeDim.setMembers(new ArrayList<>(Collections.singletonList(member)));
            }
        }
        return scopeDim;

    }

}
