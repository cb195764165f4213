/*
 * Drives a selector form whose entry grid lists the dimensions and fields of a business model or
 * business domain, lets the user attach dimension members, field conditions or free-text remarks
 * to each row, and returns the grid to the form that opened it. afterCreateNewData reads the
 * custom parameters and, depending on the primaryKey prefix, fills the grid through scopeWriteBack
 * or factorWriteBack; both end in doFillMappingData. Clicking a member or field cell first stores
 * the row id under "selectedRowId" in the page cache and then opens a member F7 or a field
 * selector. closedCallBack sends their results to setMembers or setFields, which use that cached
 * id to find the row to update. Per-row enable states are cached as "memberForbidden" and
 * "memberAllowed" and reapplied after every write-back, and exitAndReturn validates the rows,
 * packs them with the cached logic model and primaryKey, and closes the form.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;
import kd.epm.epbs.common.enums.RuleFieldTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * Acts as the before and after F7 listener of the bizmodel base-data field and handles clicks on
 * the member column, the field column and the OK button.
 */
public class FactorSelectorPlugin extends AbstractEmrBaseListPlugin implements UploadListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log logger = LogFactory.getLog(FactorSelectorPlugin.class);

    /**
     * Key of the entry grid that holds one row per dimension or field. Every row write, enable
     * toggle and view refresh in this class targets it.
     */
    public static final String ENTRYENTITY = "entryentity";

    public static final String BTN_OK = "btnok";

    /**
     * Prefix of the primaryKey parameter. factorWriteBack maps it to the multi-dimensional model
     * type, and beforeF7Select uses it to limit the model list to multi-dimensional models.
     */
    public static final String MuiltiDim = "MuiltiDim";

    /**
     * Prefix of the primaryKey parameter that factorWriteBack maps to the relation model type.
     */
    public static final String Expansion = "Expansion";

    /**
     * Prefix of the primaryKey parameter that factorWriteBack maps to the indicator type. That
     * type is also the default when no prefix matches.
     */
    public static final String Indicator = "Indicator";

    public static final String BizModel = "bizmodel";

    /**
     * Grid column holding the display text of the chosen members. ColMemberStr holds the JSON of
     * the RuleScopeDim or RuleFactor behind that text, and propertyChanged clears the JSON when
     * this text is emptied.
     */
    static final String ColMember = "members";

    static final String ColMemberStr = "memberstr";
    /**
     * Page-cache key for the JSON of the RuleOptionProps of the chosen business model. It is set
     * at creation and after an F7 pick, and exitAndReturn parses it back into the result.
     */
    static final String LogicModel = "logicModel";

    /**
     * Grid column with the display text of a field condition. ColFieldStr keeps the matching JSON,
     * and the two are cleared together in propertyChanged.
     */
    public static final String ColField = "field";
    public static final String ColFieldStr = "fieldstr";
    /**
     * Action id that closedCallBack routes to setMembers.
     */
    static final String CALLBACK_F7_MEMBER_SELECT = "f7select";
    static final String FORM_FIELD_SELECTOR = "emr_rule_field_select";
    /**
     * Action id shared by the enum tree-list F7 and the field selector form; closedCallBack routes
     * it to setFields.
     */
    static final String CALLBACK_FIELD_SELECTOR = "field_select_callback";
    static final String PageId = "factor_selector_plugin";
    /**
     * Remark column. Fill-in modes show it, and exitAndReturn turns its text into the member text
     * of a RuleFactor.
     */
    public static final String FIELD_TEXT = "fieldtext";

    /**
     * Business domain field. It is shown instead of bizmodel only when scopeWriteBack runs with
     * isDomain.
     */
    private static final String BUSINESSDOMAIN = "businessdomain";

    /**
     * Restricts the business-model F7 to enabled models of the domain and model passed in. When
     * opened with from equal to RuleFactorFlagEnum.From, the list is also filtered by type:
     * multi-dimensional models only if primaryKey starts with MuiltiDim or the current business
     * model is multi-dimensional, and all other types otherwise.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case FactorSelectorPlugin.BizModel:
                Long domainId = (Long) this.getView().getFormShowParameter().getCustomParam("domainId");
                Long modelId = getModelId();
                Long bizModelId = (Long) getFormCustomParam("bizmodelid");

                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter filter = new QFilter("businessdomainid", "=", domainId).and("enable", "=", "1");
                filter.and("model", "=", modelId);
                String primaryKey = (String) getFormCustomParam("primaryKey");
                String from = (String) getFormCustomParam("from");
                // Only the From flag adds a type filter; with any other value every enabled model
                // of the domain is listed.
                if (RuleFactorFlagEnum.From.getValue().equals(from)) {
                    if (!primaryKey.startsWith(FactorSelectorPlugin.MuiltiDim) && !EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel()) {
                        filter.and("type", "!=", BizModelTypeEnum.MUITL.getValue());
                    } else {
                        filter.and("type", "=", BizModelTypeEnum.MUITL.getValue());
                    }
                }
                // The filter replaces the list's existing filter rather than adding to it.
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
        }

    }

    /**
     * Runs after a business model is picked and caches its id, localized name and number as
     * RuleOptionProps JSON under LogicModel. If the field was cleared (the value is null), the
     * earlier cache entry is left in place, so exitAndReturn still returns the previous model.
     */
    public void afterF7Select(AfterF7SelectEvent afevt) {
        Object source = afevt.getSource();
        String key = ((BasedataEdit) source).getKey();
        if (FactorSelectorPlugin.BizModel.equalsIgnoreCase(key)) {
            Object newVaule = this.getModel().getValue(FactorSelectorPlugin.BizModel);
            if (Objects.isNull(newVaule)) {
                return;
            }
            Object id = ((DynamicObject) newVaule).get("id");
            // The name is multilingual, so getLocaleValue takes the text for the current locale.
            String name = ((OrmLocaleValue) ((DynamicObject) newVaule).get("name")).getLocaleValue();
            String number = ((DynamicObject) newVaule).getString("number");
            RuleOptionProps props = new RuleOptionProps(id.toString(), name, number);
            getPageCache().put(LogicModel, JSONUtils.toString(props));
        }
    }

    /**
     * Listeners are attached only to controls that exist on the form, so the plugin also works on
     * layouts without the grid or the bizmodel field.
     */
    @Override
    public void registerListener(EventObject e) {
        if (this.getControl(FactorSelectorPlugin.ENTRYENTITY) != null) {
            // Clicks on these three keys are delivered to click(), which switches on the control
            // key.
            this.addClickListeners(new String[]{ColMember, FactorSelectorPlugin.BTN_OK, ColField});
            EntryGrid entry = this.getControl(FactorSelectorPlugin.ENTRYENTITY);
            entry.addRowClickListener(new RowClickEventListener() {
                public void entryRowClick(RowClickEvent evt) {
                    FactorSelectorPlugin.this.rowClick();
                }
            });
        }
        if (this.getControl(FactorSelectorPlugin.BizModel) != null) {
            // Registering this plugin as both listeners makes beforeF7Select filter the list and
            // afterF7Select cache the picked model.
            BasedataEdit datasetBasedata = this.getControl(FactorSelectorPlugin.BizModel);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Sets up the form before the grid is filled. The field and remark columns start hidden, and
     * the write-back methods show them again according to the fill-in flags. The bizmodel field
     * starts disabled; factorWriteBack enables it again only in From mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, new String[]{ColField});
        this.getView().setVisible(false, new String[]{FIELD_TEXT});

        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelid");

        String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");

        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelid");
        // The LogicModel parameter is cached right away, so exitAndReturn can return it even when
        // the user never changes the business model.
        getPageCache().put(LogicModel, JSONUtils.toString(this.getView().getFormShowParameter().getCustomParam(LogicModel)));
        getModel().setValue("modelid", modelId);
        // Both values must be set before the write-back runs, because getModelId and getBizModelId
        // read them back from the model.
        getModel().setValue(FactorSelectorPlugin.BizModel, bizModelId);
        this.getView().setEnable(false, new String[]{FactorSelectorPlugin.BizModel});
        getView().setVisible(false, BUSINESSDOMAIN);
        // Scope editing is chosen only by a primaryKey that starts with WebRulePlugin.SCOPEDF7. A
        // blank key or any other prefix goes to factorWriteBack.
        if (StringUtils.isNotBlank(primaryKey) && primaryKey.startsWith(WebRulePlugin.SCOPEDF7)) {
            scopeWriteBack(modelId, bizModelId);
        } else {
            this.factorWriteBack(modelId, bizModelId);
        }

    }

    /**
     * 识别值域编辑器公式编辑器 分别填充值域数据
     *
     * @param modelId
     * @param bizModelId
     */
    private void scopeWriteBack(Long modelId, Long bizModelId) {
        // Builds the scope-editing grid. Saved RuleScopeDim entries are indexed by id, then the
        // rows are chosen from the domain's dimensions, the dimensions of a multi-dimensional
        // non-extension model, or the dseq-sorted fields and dimensions of a relation or extension
        // model. Each row is prefilled from its saved scope. Ids listed in expressIds are left
        // out, and dimIds, when given, limits the rows to those ids.
        String scopes = (String) this.getView().getFormShowParameter().getCustomParam("scopes");
        JSONArray expressIds = (JSONArray) getView().getFormShowParameter().getCustomParam("expressIds");
        JSONArray dimIds = (JSONArray) getView().getFormShowParameter().getCustomParam("dimIds");
        JSONArray filterDimTypes = (JSONArray) getView().getFormShowParameter().getCustomParam("filterDimTypes");

        // Boolean.parseBoolean returns false for a missing parameter. When isDomain is true,
        // bizModelId actually carries a domain id, which is written to the businessdomain field.
        boolean isDomain = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("isDomain"));
        if (isDomain) {
            this.getModel().setValue(BUSINESSDOMAIN, bizModelId);
            this.getView().setVisible(true, BUSINESSDOMAIN);
            this.getView().setVisible(false, BizModel);
        }

        Map<Long, RuleScopeDim> dicId2Scope = new HashMap<>();
        // Keys are the numeric ids of the saved scopes, and a null id is stored under 0. If two
        // scopes share an id, the later one replaces the earlier in the map. A non-numeric id
        // makes Long.parseLong throw.
        if (StringUtils.isNotBlank(scopes)) {
            List<RuleScopeDim> items = JSONUtils.parseArray(scopes, RuleScopeDim.class);
            if (items != null && !items.isEmpty()) {
                items.forEach(x -> {
                    RuleScopeDim dim = dicId2Scope.put(Long.parseLong(x.getId() == null ? "0" : x.getId()), x);
                });
            }
        }
        List<JSONObject> memberArray = new ArrayList<>();

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Map<Long, DimensionBean> dimensionMap = emrModelCache.getDimensionMap();
        // Insertion order is kept so the rows appear in domain order or in dseq order.
        Set<Long> dimensionIds = new LinkedHashSet<>(16);
        BizModelBean bizModel = null;
        // In domain mode bizModel stays null, and that sends control into the dimension-only
        // branch below.
        if (isDomain) {
            // 过滤忽略的维度类型
            dimensionIds.addAll(emrModelCache.getBizModelDomainById(bizModelId).getDimensions().stream()
                    .filter(d -> !EmrRuleConstant.DIM_TYPE_IGNORES.contains(emrModelCache.getDimTypeByDimensionId(d).getDimTypeEnum())).collect(Collectors.toCollection(LinkedHashSet::new)));
        } else {
            bizModel = (BizModelBean) emrModelCache.getBizModelMap().get(bizModelId);
        }

        // A null bizModel (domain mode, or an id missing from the cache) or a multi-dimensional
        // non-extension model gives dimension rows only. Relation and extension models give mixed
        // field and dimension rows. Any other model type matches neither branch, so the grid is
        // emptied.
        if (bizModel == null || bizModel.isMultiAndNotExtModel()) {
            //固定维度
            Map<Long, IBizModelDim> dimensionIdBeanMap = new LinkedHashMap<>(16);
            //基础模型或者公用扩展固定维度
            if (bizModel != null && bizModel.isMultiAndNotExtModel()) {
                // Valid dimension ids for the excludeFromRouteDims flag. Only these are added to
                // dimensionIds, and they are added in the dseq order of the sorted map below.
                Set<Long> validDimensionIds = bizModel.getDimensions(isExcludeFromRouteDims());
                //维度排序
                List<IBizModelDim> bizModelDims = bizModel.getBizModelDimCollection().stream()
                        .sorted(Comparator.comparingInt(IBizModelDim::getDseq)).collect(Collectors.toList());
                for (IBizModelDim bizModelDim : bizModelDims) {
                    dimensionIdBeanMap.put(bizModelDim.getDimensionId(), bizModelDim);
                }
                dimensionIdBeanMap.forEach((k, v) -> {
                    if (validDimensionIds.contains(k)) {
                        dimensionIds.add(k);
                    }
                });
            }
            dimensionIds.forEach(dimension -> {
                // Dimensions missing from the model's dimension map get no row.
                DimensionBean dimensionBean = dimensionMap.getOrDefault(dimension, null);
                if (dimensionBean != null) {
                    IBizModelDim bizModelDim1 = dimensionIdBeanMap.get(dimensionBean.getId());
                    //领域固定维度去的数字无法匹配对应的id
                    Long beanId = bizModelDim1 == null ? dimensionBean.getId() : bizModelDim1.getId();
                    // 过滤维度
                    if (CollectionUtils.isEmpty(filterDimTypes) || filterDimTypes.contains(emrModelCache.getDimTypeByDimensionId(dimensionBean.getId()).getDimTypeEnum().getValue())) {
                        JSONObject rowObj = new JSONObject();
                        rowObj.put("id", beanId);
                        rowObj.put("name", dimensionBean.getName());
                        rowObj.put("number", dimensionBean.getNumber());
                        rowObj.put("dimnumber", dimensionBean.getNumber());
                        rowObj.put("fieldtype", "dim");
                        //基于维度id但是以维度配置信息值域编辑器id返回的
                        RuleScopeDim scope = (RuleScopeDim) dicId2Scope.getOrDefault(beanId, dicId2Scope.get(dimensionBean.getId()));
                        if (scope != null) {
                            // The member cache is fetched per dimension. Member and except lists
                            // are rendered separately, with the except flag set to true, and then
                            // merged into one display string.
                            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(getModelId(), (dimensionBean.getId().longValue()));
                            String mem = EmrRuleHelper.getMemberStr(emrMemberCache, scope.getMembers(), false, false);
                            String exc = EmrRuleHelper.getMemberStr(emrMemberCache, scope.getExcepts(), true, false);
                            String str = EmrRuleHelper.mergeFieldString(mem, exc);
                            rowObj.put("members", str);
                            rowObj.put("memberstr", JSONUtils.toString(scope));
                        }
                        //防止和dimies相同的情况,剔除
                        if (expressIds == null || (!expressIds.contains(beanId) && !expressIds.contains(dimensionBean.getId()))) {
                            memberArray.add(rowObj);
                        }
                    }
                }
            });
        } else if (bizModel.isRelationModelOrExtMultiModel()) {
            List<Integer> memberForbidden = new ArrayList<>();
            List<Integer> memberAllowed = new ArrayList<>();
            // Single-element array so the lambda can increment it. It holds the ordinal of each
            // row that passes the expressIds and dimIds filters, and that ordinal is the row index
            // used to disable cells below.
            int[] count = new int[1];
            // Rows come from the business-model dimension collection sorted by dseq. The first
            // filter drops ids already used in expressIds, and the second keeps only ids listed in
            // dimIds when that list is given.
            bizModel.getBizModelDimCollection(isExcludeFromRouteDims()).stream().sorted(Comparator.comparingInt(IBizModelDim::getDseq))
                    .filter(v -> expressIds == null || (!expressIds.contains(v.getDimensionId()) && !expressIds.contains(v.getId())))
                    .filter(v -> null == dimIds || (dimIds.contains(v.getDimensionId()) || dimIds.contains(v.getId()))).forEach(v -> {
                JSONObject rowObj = new JSONObject();
                Long id = v.getId();
                // 识别字段或维度
                boolean isField = v.getDimensionId().longValue() == 0;
                if (isField) {
                    memberForbidden.add(count[0]);
                } else {
                    // The dimension number is stored on the row because the member cache below is
                    // looked up by that number.
                    DimensionBean dimensionById = emrModelCache.getDimensionById(LongUtil.toLong(v.getDimensionId()));
                    rowObj.put("dimnumber", dimensionById.getNumber());
                    memberAllowed.add(count[0]);
                }
                rowObj.put("id", id);
                rowObj.put("name", v.getName());
                rowObj.put("number", v.getNumber());
                rowObj.put("fieldtype", isField ? "field" : "dim");
                rowObj.put("datatype", v.getDataType().getCode());
                count[0]++;
                // Unlike the dimension-only branch, the saved scope is looked up by row id only,
                // with no fallback to the dimension id.
                RuleScopeDim scope = (RuleScopeDim) dicId2Scope.getOrDefault(id, null);
                if (scope != null) {
                    List<RuleMember> members = scope.getMembers();
                    List<RuleMember> excepts = scope.getExcepts();
                    if (isField) {
                        // In field fill-in mode only the text of the first saved member is shown,
                        // in the remark column. Otherwise the member and except conditions are
                        // rendered and merged into the field column.
                        if (isFieldFillIn()) {
                            String str = "";
                            if (CollectionUtils.isNotEmpty(members)) {
                                str = members.get(0).getText();
                            }
                            rowObj.put("fieldtext", str);
                        } else {
                            String str = EmrRuleHelper.getFieldString(members, true);
                            String str2 = EmrRuleHelper.getFieldString(excepts, true);
                            String rst = EmrRuleHelper.mergeFieldString(str, str2);
                            rowObj.put("field", rst);
                        }
                        // The full scope JSON is kept in fieldstr in both modes, so the field
                        // selector can reopen with the saved conditions.
                        rowObj.put("fieldstr", JSONUtils.toString(scope));
                    } else {
                        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(getModelId(), rowObj.getString("dimnumber"));
                        String mem = CollectionUtils.isEmpty(members) ? "" : EmrRuleHelper.getMemberStr(emrMemberCache, members, false, false);
                        String exc = CollectionUtils.isEmpty(excepts) ? "" : EmrRuleHelper.getMemberStr(emrMemberCache, excepts, true, false);
                        String[] arr = new String[]{mem, exc};
                        // Joins only the non-blank parts with ";". For example, members "A" and no
                        // excepts give "A", while members "A" and excepts "B" give "A;B".
                        String str = Arrays.stream(arr).filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.joining(";"));
                        rowObj.put("members", str);
                        rowObj.put("memberstr", JSONUtils.toString(scope));
                    }
                }
                // 仅保留指定的维度或字段
                if (null == dimIds || (dimIds.contains(v.getDimensionId()) || dimIds.contains(v.getId()))) {
                    memberArray.add(rowObj);
                }
            });
            // 字段行禁用维度成员选择
            memberForbidden.forEach(x -> {
                this.getView().setEnable(false, x.intValue(), new String[]{ColMember});
            });
            // 维度行禁用字段设置
            memberAllowed.forEach(x -> {
                this.getView().setEnable(false, x.intValue(), getDisableFillCol());
            });
            // The index lists are cached so writeBackIconVisible can disable the same cells again
            // after setMembers or setFields rewrites a row.
            this.getPageCache().put("memberForbidden", JSONUtils.toString(memberForbidden));
            this.getPageCache().put("memberAllowed", JSONUtils.toString(memberAllowed));
            boolean isFieldFillIn = isFieldFillIn();
            // Field fill-in mode shows the remark column instead of the field column; otherwise
            // the field column is shown and the remark column hidden.
            this.getView().setVisible(!isFieldFillIn, new String[]{ColField});
            this.getView().setVisible(isFieldFillIn, new String[]{FIELD_TEXT});
        }
        // Replaces all grid rows with the rows built above. When no branch added anything, the
        // grid ends up empty.
        this.doFillMappingData(memberArray);
    }

    /**
     * field dim 禁用值域，公式编辑 取fieldtext
     *
     * @return
     */
    private String[] getDisableFillCol() {
        // Columns disabled on dimension rows. With dim fill-in the remark column stays editable,
        // so only the field column is returned; otherwise both are returned.
        if (isDimFillIn()) {
            return new String[]{ColField};
        }
        return new String[]{ColField, FIELD_TEXT};
    }

    private boolean getBooleanParam(String paramKey) {
        return getBooleanParam(paramKey, false);
    }

    /**
     * Parses the custom parameter through toString, so Boolean and String values both work, and
     * "TRUE" in any case counts as true. A missing parameter gives defaultValue; any other text
     * gives false.
     */
    private boolean getBooleanParam(String paramKey, boolean defaultValue) {
        boolean value = defaultValue;
        Object param = getFormCustomParam(paramKey);
        if (param != null) {
            value = Boolean.parseBoolean(param.toString());
        }
        return value;
    }

    /**
     * Passed to the business-model dimension queries as a flag. When absent it is false.
     */
    private boolean isExcludeFromRouteDims() {
        return getBooleanParam("excludeFromRouteDims");
    }

    /**
     * Turns on free-text entry for field rows through the remark column, and switches setFields
     * and exitAndReturn to their fill-in handling.
     */
    private boolean isFieldFillIn() {
        return getBooleanParam("isFieldFillIn");
    }

    /**
     * Extends fill-in to dimension rows: their remark column stays enabled and exitAndReturn turns
     * the remark into member text.
     */
    private boolean isDimFillIn() {
        return getBooleanParam("isDimFillIn");
    }

    /**
     * When true, OpenF7 locks range selection and hides excluded members in scope mode.
     */
    private boolean isLockRange() {
        return getBooleanParam("isLockRange");
    }

    /**
     * When true and the range is not locked, OpenF7 narrows the offered ranges to five RangeEnum
     * values. The flag is also passed through to the field selector.
     */
    private boolean isShareConfig() {
        return getBooleanParam("isShareConfig");
    }

    /**
     * A change to the business model rebuilds the grid through factorWriteBack, even when the form
     * was opened for scope editing. When the field or member text of the selected row is changed
     * to null or empty, the matching JSON column is cleared too, so no stale selection is
     * returned. Only the first entry of the change set is checked, and the row updated is the
     * selected grid row rather than the changed one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (FactorSelectorPlugin.BizModel.equals(name)) {
            factorWriteBack(getModelId(), getBizModelId());
        }
        if (FactorSelectorPlugin.ColField.equals(name)) {
            Integer selectRowIndex = this.getSelectRowIndex(FactorSelectorPlugin.ENTRYENTITY);
            if (selectRowIndex != null && (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue()))) {
                this.getModel().setValue(ColFieldStr, null, selectRowIndex.intValue());
            }
        }
        if (FactorSelectorPlugin.ColMember.equals(name)) {
            Integer selectRowIndex = this.getSelectRowIndex(FactorSelectorPlugin.ENTRYENTITY);
            if (selectRowIndex != null && (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue()))) {
                this.getModel().setValue(FactorSelectorPlugin.ColMemberStr, null, selectRowIndex.intValue());
            }
        }
    }

    /**
     * 根据表格控件获取选择行的序号
     *
     * @param entryKey
     * @return
     */
    private Integer getSelectRowIndex(String entryKey) {
        // Returns the first selected row of the grid, or null when nothing is selected. Callers
        // skip their row update in that case.
        EntryGrid paramGrid = this.getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            return null;
        }
        return selectRows[0];
    }


    /**
     * Builds the factor-editing grid. The primaryKey prefix picks the model type, saved RuleFactor
     * entries from the expression are indexed by id, and then either the multi-dimensional
     * dimensions or the relation model's fields become rows. An id of 0 means no model was chosen,
     * and the method leaves the grid untouched.
     */
    private void factorWriteBack(Long modelId, Long bizModelId) {
        if (bizModelId.longValue() == 0) {
            return;
        }
        String primaryKey = (String) getView().getFormShowParameter().getCustomParam("primaryKey");
        // The indicator type is the default for an unknown prefix. It matches neither branch
        // below, so such a model yields an empty grid.
        BizModelTypeEnum type = BizModelTypeEnum.INDICATOR;
        if (primaryKey.startsWith(FactorSelectorPlugin.MuiltiDim)) {//多维模型
            type = BizModelTypeEnum.MUITL;
        } else if (primaryKey.startsWith(FactorSelectorPlugin.Expansion)) {//扩展模型
            type = BizModelTypeEnum.RELATION;
        } else if (primaryKey.startsWith(FactorSelectorPlugin.Indicator)) {//基础模型
            type = BizModelTypeEnum.INDICATOR;
        }
        RuleFactorFlagEnum from = RuleFactorFlagEnum.getEnumFromValue((String) getView().getFormShowParameter().getCustomParam("from"));
        String expression = (String) this.getView().getFormShowParameter().getCustomParam("expression");

        JSONArray scopeIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("scopeIds");

        // In From mode the user may choose another business model, so the field is enabled.
        // scopeIds is cleared so that no row is excluded.
        if (from == RuleFactorFlagEnum.From) {
            this.getView().setEnable(true, new String[]{FactorSelectorPlugin.BizModel});
            if (scopeIds != null) {
                scopeIds.clear();
            }
        }
        Map<String, RuleFactor> dicId2Factor = new HashMap<>();
        // Factors are keyed by their string id, which is why the lookups below append "" to the
        // numeric ids.
        if (StringUtils.isNotBlank(expression)) {
            RuleExpressionItem item = JSONUtils.parse(expression, RuleExpressionItem.class);
            if (item != null && item.getRuleFactors() != null && !item.getRuleFactors().isEmpty()) {
                item.getRuleFactors().forEach(x -> {
                    dicId2Factor.put(x.getId(), x);
                });
            }
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = (BizModelBean) emrModelCache.getBizModelMap().get(bizModelId);
        // A model missing from the cache, or a model without dimensions, returns early and keeps
        // the grid as it was.
        if (bizModel == null) {
            return;
        }
        Map<Long, DimensionBean> dimensionMap = emrModelCache.getDimensionMap();
        if (dimensionMap == null) {// 如果维度没有数据    直接返回
            return;
        }
        List<JSONObject> memberArray = new ArrayList<>();
        if (type == BizModelTypeEnum.MUITL) {
            // One dimension row per business-model dimension, in collection order and not sorted
            // by dseq.
            bizModel.getBizModelDimCollection().forEach(bizModelDim -> {
                DimensionBean dimensionBean = dimensionMap.getOrDefault(bizModelDim.getDimensionId(), null);
                JSONObject rowObj = new JSONObject();
                rowObj.put("id", bizModelDim.getId());
                rowObj.put("name", dimensionBean.getName());
                rowObj.put("number", dimensionBean.getNumber());
                rowObj.put("fieldtype", "dim");
                // Looks up the saved factor by business-model dimension id and falls back to the
                // dimension id.
                RuleFactor factor = dicId2Factor.getOrDefault(bizModelDim.getId() + "", dicId2Factor.get(dimensionBean.getId() + ""));
                if (factor != null) {
                    List<RuleMember> members = factor.getMembers();
                    // Joins the non-empty member names with commas. For example, names "A", "" and
                    // "B" give "A,B". The remark text is built the same way from the members'
                    // texts.
                    String mem = members != null && !members.isEmpty() ? members.stream().map(x -> {
                        return x.getName();
                    }).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.joining(",")) : "";
                    rowObj.put("members", mem);
                    rowObj.put("memberstr", JSONUtils.toString(factor));
                    String text = members != null && !members.isEmpty() ? members.stream().map(x -> {
                        return x.getText();
                    }).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.joining(",")) : "";
                    rowObj.put(FIELD_TEXT, text);
                }
                //防止和uneexies相同的情况,剔除
                if (scopeIds == null || (!scopeIds.contains(bizModelDim.getId()) && !scopeIds.contains(dimensionBean.getId()))) {
                    memberArray.add(rowObj);
                }
            });
            // 公式编辑模式显示备注列
            this.getView().setVisible(isDimFillIn(), FIELD_TEXT);
            // 禁用字段设置列
            this.getView().setEnable(false, -1, getDisableFillCol());
        } else if (type == BizModelTypeEnum.RELATION) {
            // A relation model without a field map returns early and leaves the grid unchanged.
            if (bizModel.getBizModelFieldMap() == null) {
                return;
            }
            List<Integer> memberForbidden = new ArrayList<>();
            List<Integer> memberAllowed = new ArrayList<>();
            int[] count = new int[1];
            // Fields come in the field map's iteration order, without dseq sorting. Ids in
            // scopeIds are filtered out before counting, so count[0] matches the row position.
            bizModel.getBizModelFieldMap().values().stream().filter(v -> scopeIds == null || (!scopeIds.contains(v.getDimensionId()) && !scopeIds.contains(v.getId()))).forEach(v -> {
                JSONObject rowObj = new JSONObject();
                Long id = v.getId();
                // 识别字段或维度
                if (v.getDimensionId().longValue() == 0) {
                    memberForbidden.add(count[0]);
                } else {
                    memberAllowed.add(count[0]);
                }
                rowObj.put("id", id);
                rowObj.put("name", v.getName());
                rowObj.put("number", v.getNumber());
                rowObj.put("fieldtype", v.getDimensionId().longValue() == 0 ? "field" : "dim");
                rowObj.put("datatype", v.getDataType().getCode());
                count[0]++;
                // The factor is looked up by the field's own id only.
                RuleFactor factor = dicId2Factor.get(id + "");
                if (factor != null) {
                    List<RuleMember> members = factor.getMembers();
                    if (v.getDimensionId().longValue() == 0) {
                        // In field fill-in mode the first member's text goes to the remark column
                        // and fieldstr is left unset; exitAndReturn later builds that JSON.
                        // Otherwise the first member's name is shown and the whole factor is kept
                        // in fieldstr.
                        if (isFieldFillIn()) {
                            String str = "";
                            if (CollectionUtils.isNotEmpty(members)) {
                                str = members.get(0).getText();
                            }
                            rowObj.put(FIELD_TEXT, str);
                        } else {
                            String str = members != null && !members.isEmpty() ? members.get(0).getName() : "";
                            rowObj.put("field", str);
                            rowObj.put(ColFieldStr, JSONUtils.toString(factor));
                        }
                    } else {
                        // Dimension rows show the comma-joined non-empty names and texts, and keep
                        // the factor JSON in memberstr for reopening the F7.
                        String mem = members != null && !members.isEmpty() ? members.stream().map(x -> {
                            return x.getName();
                        }).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.joining(",")) : "";
                        String text = members != null && !members.isEmpty() ? members.stream().map(x -> {
                            return x.getText();
                        }).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.joining(",")) : "";
                        rowObj.put(ColMember, mem);
                        rowObj.put(FIELD_TEXT, text);
                        rowObj.put(FactorSelectorPlugin.ColMemberStr, JSONUtils.toString(factor));
                    }
                }
                // Every field that passed the filter becomes a row; no dimIds check applies here.
                memberArray.add(rowObj);
            });
            // 字段行禁用维度成员选择
            memberForbidden.forEach(x -> {
                this.getView().setEnable(false, x.intValue(), new String[]{ColMember});
            });
            // 维度行禁用字段设置
            memberAllowed.forEach(x -> {
                this.getView().setEnable(false, x.intValue(), getDisableFillCol());
            });
            // Cached for writeBackIconVisible, in the same way as in scopeWriteBack.
            this.getPageCache().put("memberForbidden", JSONUtils.toString(memberForbidden));
            this.getPageCache().put("memberAllowed", JSONUtils.toString(memberAllowed));
            boolean isFieldFillIn = isFieldFillIn();
            this.getView().setVisible(!isFieldFillIn, new String[]{ColField});
            this.getView().setVisible(isFieldFillIn, new String[]{FIELD_TEXT});
        }
        // Replaces the grid rows. Reached for the multi-dimensional, relation and indicator cases
        // alike.
        this.doFillMappingData(memberArray);
    }

    private void rowClick() {

    }

    /**
     * The row index is the grid's current row. It is read before the switch and used only for the
     * member and field columns.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control) evt.getSource()).getKey();
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        switch (item) {
            case FactorSelectorPlugin.ColMember:
                DynamicObject rowObj = getModel().getEntryRowEntity(FactorSelectorPlugin.ENTRYENTITY, rowIndex);
                // The row id is cached before the F7 opens, because setMembers finds the row to
                // update by this id when the F7 closes.
                getPageCache().put("selectedRowId", rowObj.getString("id"));
                OpenF7(rowObj);
                break;
            case FactorSelectorPlugin.BTN_OK:
                exitAndReturn();
                break;
            case FactorSelectorPlugin.ColField:
                DynamicObject rowObj2 = getModel().getEntryRowEntity(FactorSelectorPlugin.ENTRYENTITY, rowIndex);
                openField(rowObj2);
                break;
        }

    }

    /**
     * Opens the right editor for a field row. Outside scope mode, a non-extension field may not be
     * set while another non-extension row already has field text. Enum fields whose select type is
     * F7 open an enum tree list preselected from the row's saved ranges. Every other field opens
     * the modal field selector, which gets the row data and the passthrough flags. Both editors
     * report back under CALLBACK_FIELD_SELECTOR.
     */
    private void openField(DynamicObject rowObj) {
        String fieldIdStr = rowObj.getString("id");
        // Cached so setFields can find this row when the editor closes.
        getPageCache().put("selectedRowId", fieldIdStr);
        String pk = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
        boolean isFactorExtendField = isFactorExtendField(pk, fieldIdStr);
        // 单选
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FactorSelectorPlugin.ENTRYENTITY);
        // Enforces single selection. For example, in factor mode, if row A already shows a field
        // and the user clicks row B, neither being an extension field, an error is shown and
        // nothing opens.
        for (DynamicObject obj : entryEntity) {
            if (!(obj.getLong("id") == rowObj.getLong("id"))) {
                if (!StringUtils.isBlank(obj.getString(FactorSelectorPlugin.ColField))) {
                    if (!isFactorExtendField(pk, obj.getString("id")) && !isFactorExtendField && !pk.startsWith(WebRulePlugin.SCOPEDF7)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("字段只能单选。", "FactorSelectorPlugin_1", "epm-emr-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }

        // bizModelDim is null when the row id is not a dimension of the current business model. In
        // that case the generic selector opens without the digital or enum parameters.
        BizModelBean bizModel = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
        IBizModelDim bizModelDim = bizModel.getBizModelDim(rowObj.getLong("id"));
        //基础模型普通字段和扩展字段数据类型为枚举，走值域F7
        boolean isEnum = Objects.nonNull(bizModelDim) && bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP;
        // Enum fields whose select type is not F7 fall through to the generic field selector
        // below.
        if (isEnum) {
            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(getModelId(), bizModelDim.getEnumId());
            EnumBean enumBean = epbsEnumCache.getEnum();
            if (EnumSelectTypeEnum.F7.getType().equals(enumBean.getSelectType())) {//树形列表
                TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), bizModelDim.getEnumId());
                //多选配置
                treeListF7Context.setMultiSelect(!isFactorExtendField);
                //只展示明细
                if (enumBean.getAllowDetail()) {
                    // When the enum's allowDetail flag is set, only leaf values are listed.
                    treeListF7Context.setqFilters(new QFilter("isleaf", "=", true).toArray());
                }
                //匹配选中数据
                Integer selectRowIndex = this.getSelectRowIndex(FactorSelectorPlugin.ENTRYENTITY);
                // Preselects the saved values. The selected row's fieldstr is parsed as a
                // RuleScopeDim, each member's comma-separated range is split into enum numbers,
                // blanks are dropped, and each number is turned into its enum value id. For
                // example, ranges "n1,n2" and "n3" give three ids.
                Object value = selectRowIndex == null ? "" : this.getModel().getValue(FactorSelectorPlugin.ColFieldStr, selectRowIndex.intValue());
                RuleScopeDim ruleScopeDim = JSONUtils.parse(value.toString(), RuleScopeDim.class);
                if (Objects.nonNull(ruleScopeDim)) {
                    List<Object> memberIds = ruleScopeDim.getMembers().stream()
                            .flatMap(e -> Arrays.stream(e.getRange().split(",")))
                            .filter(StringUtils::isNotBlank)
                            .map(number -> epbsEnumCache.getEnumValue(number).getId())
                            .collect(Collectors.toList());
                    treeListF7Context.setSelectRecords(memberIds);
                }
                //F7打开值域编辑
                EnumValueF7Util.openF7(this.getView(), getModelId(), treeListF7Context, new CloseCallBack(this, CALLBACK_FIELD_SELECTOR));
                // Returns here so the generic field selector is not opened as well.
                return;
            }
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_FIELD_SELECTOR);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("fieldstr", rowObj.getString("fieldstr"));
        param.setCustomParam("name", rowObj.getString("name"));
        param.setCustomParam("datatype", rowObj.getString("datatype"));
        param.setCustomParam("isShareConfig", this.getFormCustomParam("isShareConfig"));
        param.setCustomParam("isAdjRange", this.getFormCustomParam("isAdjRange"));
        param.setCustomParam("isPcCalc", this.getFormCustomParam("isPcCalc"));
        param.setCustomParam("isDimDerivationCondition", this.getFormCustomParam("isDimDerivationCondition"));
        param.setCustomParam("primaryKey", pk);
        //识别值域编辑
        if (isFactorExtendField) {
            param.setCustomParam("isFactorFieldFillIn", "true");
            param.setCustomParam("isSingleSelect", "true");
        }
        //扩展模型中扩展字段，无配置项，前端需隐藏
        boolean isExtendField = isExtModelExtendField(pk, fieldIdStr);
        // Extension fields of extension models in scope mode are flagged so the selector can hide
        // its configuration items.
        if (isExtendField) {
            param.setCustomParam("isExtendField", "true");
        }
        param.setCustomParam("isExcludeConfig", this.getFormCustomParam("isExcludeConfig"));
        param.setCaption(ResManager.loadKDString("字段设置", "FactorSelectorPlugin_2", "epm-emr-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, CALLBACK_FIELD_SELECTOR));
        // Number and enum details are passed only when the row maps to a known business-model
        // dimension.
        if (Objects.nonNull(bizModelDim)) {
            param.setCustomParam("isDigital", bizModelDim.isDecimal());
            param.setCustomParam("isEnum", Boolean.toString(bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP));
            param.setCustomParam("enumId", bizModelDim.getEnumId());
        }
        param.setCustomParam("modelid", getModelId());
        this.getView().showForm(param);
    }

    /**
     * 扩展模型中扩展字段标识
     *
     * @param pk
     * @param fieldIdStr
     * @return
     */
    private boolean isExtModelExtendField(String pk, String fieldIdStr) {
        // Returns true only in scope mode, for an extension multi-dimensional model whose row
        // dimension has the EXDEND type. isFactorExtendField is the same check for the non-scope
        // case.
        if (pk.startsWith(WebRulePlugin.SCOPEDF7)) {
            Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelid");
            BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
            if (bizModelBean.isExtMultiModel()) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(LongUtil.toLong(fieldIdStr));
                return bizModelDim != null && bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND;
            }
        }
        return false;
    }

    /**
     * 基础模型中扩展字段标识
     *
     * @param pk
     * @param fieldIdStr
     * @return
     */
    private boolean isFactorExtendField(String pk, String fieldIdStr) {
        // The AtomicBoolean acts as a mutable holder that the lambda can set. Scope mode, a
        // missing business model, and a non-extension model all give false.
        AtomicBoolean isFactorExtendField = new AtomicBoolean(false);
        if (!pk.startsWith(WebRulePlugin.SCOPEDF7)) {
            Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodelid");
            BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
            Optional.ofNullable(bizModelBean).filter(AbstractBizModelBean::isExtMultiModel).ifPresent(
                    bean -> {
                        IBizModelDim bizModelDim = bean.getBizModelDim(LongUtil.toLong(fieldIdStr));
                        if (bizModelDim != null && bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND) {
                            isFactorExtendField.set(true);
                        }
                    }
            );
        }
        return isFactorExtendField.get();
    }

    /**
     * Clears the grid and adds one row per JSON object, copying a fixed set of keys. Keys absent
     * from an object are set to null on the row. The grid view is refreshed once at the end.
     */
    private void doFillMappingData(List<JSONObject> mappings) {
        int size = mappings.size();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FactorSelectorPlugin.ENTRYENTITY);
        entryEntity.clear();
        for (int i = 0; i < size; i++) {
            DynamicObject addNew = entryEntity.addNew();
            JSONObject dvo = mappings.get(i);
            addNew.set("id", dvo.get("id"));
            addNew.set("fieldid", dvo.get("fieldid"));
            addNew.set("name", dvo.get("name"));
            addNew.set("number", dvo.get("number"));
            addNew.set("dimnumber", dvo.get("dimnumber"));
            addNew.set("datatype", dvo.get("datatype"));
            addNew.set(FactorSelectorPlugin.ColMember, dvo.get(FactorSelectorPlugin.ColMember));
            addNew.set(FactorSelectorPlugin.ColMemberStr, dvo.get(FactorSelectorPlugin.ColMemberStr));
            addNew.set(FactorSelectorPlugin.ColField, dvo.get(FactorSelectorPlugin.ColField));
            addNew.set(FactorSelectorPlugin.ColFieldStr, dvo.get(FactorSelectorPlugin.ColFieldStr));
            addNew.set("fieldtype", dvo.get("fieldtype"));
            addNew.set(FIELD_TEXT, dvo.get(FIELD_TEXT));
        }
        this.getView().updateView(FactorSelectorPlugin.ENTRYENTITY);
    }

    /**
     * Opens the member F7 for a dimension row. It resolves the dimension, picks single or multiple
     * selection and range options from the mode flags, restores the saved members, ranges,
     * excludes and view from the row's memberstr, limits the views for relation fields or domain
     * dimensions, and finally opens either the F7 or the F8 variant.
     */
    void OpenF7(DynamicObject rowObj) {
        Long id = rowObj.getLong("id");
        Long fieldId;
        Long dimId = null;
        fieldId = null;
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        boolean isDomain = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isDomain"));
        // For a business model, the row id is a business-model dimension id. A field row has no
        // dimension id, so dimId stays null and no F7 opens. In domain mode the row id is itself
        // the dimension id.
        if (!isDomain) {
            BizModelBean bizModel = emrModelCache.getBizModelById(getBizModelId());
            IBizModelDim bizModelDim = bizModel.getBizModelDim(id);
            if (bizModelDim != null && IDUtils.isNotNull(bizModelDim.getDimensionId())) {
                dimId = bizModelDim.getDimensionId();
                fieldId = bizModelDim.getId();
            } else if (bizModelDim == null) {
                // A row id not found in the business model is only logged, and the F7 is not
                // opened.
                logger.warn("bizModelDim not fount,bizModelId = {},fieldId = {}", bizModel.getId(), id);
            }
        } else {
            dimId = id;
        }

        if (IDUtils.isNotNull(dimId)) {
            DimensionBean dim = emrModelCache.getDimensionById(dimId);
            // An unknown dimension returns without opening anything.
            if (dim == null) {
                return;
            }
            MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dim.getId());
            f7Param.setBizModelId(getBizModelId());
            f7Param.setLockRangeSelect(false);
            // 识别值域编辑器
            String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
            // Scope editing, or a blank primaryKey, allows multiple selection with excludes shown
            // unless the range is locked. Factor editing allows one member and locks the range.
            if (StringUtils.isBlank(primaryKey) || primaryKey.startsWith(WebRulePlugin.SCOPEDF7)) {
                if (isLockRange()) {
                    f7Param.setShowExclude(false);
                    f7Param.setLockRangeSelect(true);
                } else {
                    if (isShareConfig()) {
                        f7Param.setCustRangItems(Lists.newArrayList(
                                RangeEnum.ONLY,
                                RangeEnum.DIRECTSUB_EXCLUDE,
                                RangeEnum.ALL_EXCLUDE,
                                RangeEnum.ALL,
                                RangeEnum.ALL_DETAIL
                        ));
                    }
                    f7Param.setShowExclude(true);
                }
                f7Param.setMultiSelect(true);
            } else {
                f7Param.setMultiSelect(false);
                f7Param.setLockRangeSelect(true);
            }
            // isLockExclude is applied after the mode settings, so it hides excludes even when
            // scope mode turned them on.
            if (Boolean.parseBoolean((String) getFormCustomParam("isLockExclude"))) {
                f7Param.setShowExclude(false);
            }
            // The parameter must be a Boolean. Only an explicit false forces single selection;
            // null leaves the earlier choice.
            Boolean dimMultiSelect = (Boolean) this.getView().getFormShowParameter().getCustomParam("dimMultiSelect");
            if (null != dimMultiSelect && !dimMultiSelect) {
                f7Param.setMultiSelect(false);
            }

            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setCanSelectRoot(true);

            // Restores the saved selection. The view number comes from the first member, or from
            // the first except when there are no members. Each member and except id maps to its
            // numeric range, and an except overrides a member with the same id. Except ids also go
            // to the exclude set. A non-numeric id or range makes the parse throw.
            String memStr = rowObj.getString("memberstr");
            Map<Long, Integer> selectedIdRange = new HashMap<>();
            Set<Long> excludeIds = new HashSet<>();
            if (StringUtils.isNotBlank(memStr)) {
                RuleScopeDim factorOrScope = JSONUtils.parse(memStr, RuleScopeDim.class);
                if (factorOrScope != null) {
                    List<RuleMember> m = factorOrScope.getMembers();
                    if (m == null || m.isEmpty()) {
                        m = factorOrScope.getExcepts();
                    }
                    if (m != null && !m.isEmpty() && StringUtils.isNotBlank(m.get(0).getViewNumber())) {
                        f7Param.setViewNumber(m.get(0).getViewNumber());
                    }
                    if (factorOrScope.getMembers() != null) {
                        factorOrScope.getMembers().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x -> {
                            selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                        });
                    }
                    if (factorOrScope.getExcepts() != null) {
                        factorOrScope.getExcepts().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x -> {
                            selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                        });
                        factorOrScope.getExcepts().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x -> {
                            excludeIds.add(Long.parseLong(x.getId()));
                        });
                    }
                }
            }

            // For a relation field of DIMLIB or MODEL type, the F7 is limited to the views
            // configured on that field. In domain mode the domain's views for this dimension are
            // used.
            if (fieldId != null && fieldId.longValue() != 0) {
                BizModelBean bizModelBean = (BizModelBean) emrModelCache.getBizModelMap().get(getBizModelId());
                BizModelFieldBean relationFieldBean = bizModelBean.getBizModelFieldMap().get(fieldId);
                Set<Long> viewIds = new HashSet<>(16);
                if (relationFieldBean != null) {
                    if (RelationTypeEnum.DIMLIB.getType().equals(relationFieldBean.getType())
                            || RelationTypeEnum.MODEL.getType().equals(relationFieldBean.getType())) {
                        viewIds.addAll(relationFieldBean.getViewIds());
                    }
                }
                if (CollectionUtils.isNotEmpty(viewIds)) {
                    f7Param.setViewFilterList(new ArrayList<>(viewIds));
                }
            } else if (isDomain) {
                Long domainId = (Long) getFormCustomParam("bizmodelid");
                BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
                f7Param.setViewFilterList(domainBean.getDimViewIds(dimId));
            }
            // Selections and excludes are set only when some were saved, so an unset row opens the
            // F7 with nothing preselected.
            if (!selectedIdRange.isEmpty()) {
                f7Param.setSelectIds(selectedIdRange);
            }
            if (!excludeIds.isEmpty()) {
                f7Param.setExcludeMemberIds(excludeIds);
            }
            CloseCallBack callBack = new CloseCallBack(this, CALLBACK_F7_MEMBER_SELECT);
            // isOpenF7 set to "true" opens the F7 variant; anything else opens the F8 variant.
            // Both close into CALLBACK_F7_MEMBER_SELECT.
            if (Boolean.parseBoolean((String) getFormCustomParam("isOpenF7"))) {
                MemberF7Utils.openF7(this.getView(), f7Param, callBack);
            } else {
                MemberF7Utils.openF8(this.getView(), f7Param, callBack);
            }
        }
    }

    /**
     * Reads the modelid reference id set in afterCreateNewData. A null value fails the unboxing
     * cast, and that or any other exception is swallowed, giving 0.
     */
    @Override
    public long getModelId() {
        try {
            long modelId = (long) this.getView().getModel().getValue("modelid_id");
            return modelId;
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Same pattern as getModelId for the bizmodel field: any failure, such as an empty field,
     * gives 0, which factorWriteBack treats as no model.
     */
    public long getBizModelId() {
        try {
            long modelId = (long) this.getView().getModel().getValue("bizmodel_id");
            return modelId;
        } catch (Exception ex) {

        }
        return 0;
    }


    /**
     * Sends the F7 result to setMembers and the field editor result to setFields. Other action ids
     * are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        switch (actionId) {
            case CALLBACK_F7_MEMBER_SELECT:
                this.setMembers(returnData);
                break;
            case CALLBACK_FIELD_SELECTOR:
                this.setFields(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a MultiF7Result into one RuleScopeDim per dimension, sorting each member into excepts
     * or members by its exclude flag. It then writes the display text and JSON into the row whose
     * id equals the cached selectedRowId. Null or other result types change nothing.
     */
    private void setMembers(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof MultiF7Result) {
            MultiF7Result result = (MultiF7Result) returnData;
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            Map<Long, RuleScopeDim> scopeDims = new HashMap<>();
            for (EpbsSelectedMember obj : result.getSelectedMemberList()) {
                RuleScopeDim scopeDim;
                if (scopeDims.containsKey(obj.getDimId())) {
                    scopeDim = scopeDims.get(obj.getDimId());
                } else {
                    DimensionBean dimensionById = emrModelCache.getDimensionById(obj.getDimId());
                    scopeDim = new RuleScopeDim();
                    scopeDim.setId(Long.toString(obj.getDimId()));
                    scopeDim.setName(obj.getDimName());
                    // A dimension missing from the cache still gets a scope, with an empty number.
                    scopeDim.setNumber(dimensionById == null ? "" : dimensionById.getNumber());
                    scopeDims.put(obj.getDimId(), scopeDim);
                }
                RuleMember member = new RuleMember();
                member.setName(obj.getName());
                member.setNumber(obj.getNumber());
                member.setId(obj.getId().toString());
                member.setViewNumber(obj.getViewNumber());
                // The range is stored as the text of the numeric scope, matching what OpenF7
                // parses back with Integer.parseInt.
                member.setRange(obj.getScope() + "");
                member.setRangeName(RangeEnum.getRangeByVal(obj.getScope()).getName());
                member.setType(obj.getType());
                if (obj.isExclude()) {
                    List<RuleMember> excepts = scopeDim.getExcepts();
                    if (excepts != null) {
                        excepts.add(member);
                    } else {
                        // Wrapped in an ArrayList because the singleton list cannot grow and later
                        // members are added to the same list.
                        scopeDim.setExcepts(new ArrayList<>(Collections.singletonList(member)));
                    }
                } else {
                    List<RuleMember> members = scopeDim.getMembers();
                    if (members != null) {
                        members.add(member);
                    } else {
                        scopeDim.setMembers(new ArrayList<>(Collections.singletonList(member)));
                    }
                }
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FactorSelectorPlugin.ENTRYENTITY);
            // Re-disables the cached cells before the row is rewritten, so field rows stay without
            // member selection.
            writeBackIconVisible();
            boolean isDomain = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isDomain"));
            for (DynamicObject obj : entryEntity) {
                Long fieldOrDimId = obj.getLong("id");
                Long selectedRowId = Long.parseLong(getPageCache().get("selectedRowId"));
                if (Objects.equals(fieldOrDimId, selectedRowId)) {
                    Long dimId;
                    if (!isDomain) {
                        BizModelBean bizModel = emrModelCache.getBizModelById(getBizModelId());
                        IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldOrDimId);
                        if (bizModelDim == null) {
                            logger.warn("bizModelDim not fount,bizModelId = {},fieldId = {}", bizModel.getId(), fieldOrDimId);
                            // A selected row not found in the business model is logged, and the
                            // method returns without refreshing the view.
                            return;
                        }
                        dimId = bizModelDim.getDimensionId();
                    } else {
                        dimId = fieldOrDimId;
                    }
                    // dim is null when the F7 returned nothing for this dimension; then the text
                    // is empty and the row's previous selection is replaced.
                    RuleScopeDim dim = scopeDims.getOrDefault(dimId, null);
                    String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
                    boolean isScope = StringUtils.isNotBlank(primaryKey) && primaryKey.startsWith(WebRulePlugin.SCOPEDF7);

                    EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(getModelId(), (dimId.longValue()));
                    // The last argument is true only outside scope mode, so the two editing modes
                    // render the member text differently.
                    String mem = dim == null ? "" : EmrRuleHelper.getMemberStr(emrMemberCache, dim.getMembers(), false, !isScope);
                    String exc = dim == null ? "" : EmrRuleHelper.getMemberStr(emrMemberCache, dim.getExcepts(), true, !isScope);
                    String str = EmrRuleHelper.mergeFieldString(mem, exc);
                    String memberStr = JSONUtils.toString(dim);

                    obj.set(FactorSelectorPlugin.ColMember, str);
                    obj.set(FactorSelectorPlugin.ColMemberStr, memberStr);
                }
            }
            this.getView().updateView(FactorSelectorPlugin.ENTRYENTITY);
        }

    }

    /**
     * Handles two kinds of results. A JSONObject from the field selector is turned into include
     * and except RuleMembers and written to the row with the cached selectedRowId. A
     * ListSelectedRowCollection is converted by ShareRuleHelper and written to the grid's current
     * row.
     */
    private void setFields(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof JSONObject) {
            DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
            // The primaryKey is taken from the returned data, not from the form parameters, and
            // the key must be present.
            String primaryKey = ((JSONObject) returnData).get("primaryKey").toString();
            boolean isFactorFieldFillIn = Boolean.parseBoolean((String) ((JSONObject) returnData).get("isFactorFieldFillIn"));
            List<RuleMember> excepts = new ArrayList<>();
            List<RuleMember> includes = new ArrayList<>();
            Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);
            BizModelBean bizModel = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
            for (DynamicObject obj : collection) {
                // Factor mode without fill-in keeps each returned row as a plain included field,
                // by number and name. Scope mode or fill-in builds condition members, and
                // FieldConditionEnum, looked up by the row's type code, decides whether each one
                // is an include or an except.
                if (!primaryKey.startsWith(WebRulePlugin.SCOPEDF7) && !isFactorFieldFillIn) {
                    RuleMember m = new RuleMember();
                    m.setNumber(obj.getString("number"));
                    m.setName(obj.getString("name"));
                    if (selectRowIndex != null) {
                        m.setDataType((String) getModel().getValue("datatype", selectRowIndex));
                    }
                    includes.add(m);
                } else {
                    boolean exclude = FieldConditionEnum.getEnumFromCode(obj.getString("type")).isExclude();
                    RuleMember m = new RuleMember();
                    m.setName(obj.getString("condition"));
                    m.setNumber(obj.getString("type"));
                    m.setRange(obj.getString("condition"));
                    m.setType(ScopeMemberTypeEnum.FIELD.getType());
                    if (selectRowIndex != null) {
                        m.setDataType((String) getModel().getValue("datatype", selectRowIndex));
                        // For enum fields the range is read from the condition key chosen by
                        // EmrRuleHelper, with blank entries removed, and the name is rebuilt from
                        // the enum value names. For example, the range "n1,,n2" becomes "n1,n2",
                        // and numbers with no enum value are left out of the name.
                        if (BizModelErDataTypeEnum.ENUMTP.getCode().equals(m.getDataType())) {
                            IBizModelDim bizModelDim = bizModel.getBizModelDim(LongUtil.toLong(getModel().getValue("id", selectRowIndex)));
                            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(bizModelDim.getModeId(), bizModelDim.getEnumId());
                            m.setRange(obj.getString(EmrRuleHelper.getConditionKey(m, "condition", isFactorFieldFillIn)));
                            //值域编辑range只以编码存储
                            String number = Arrays.stream(m.getRange().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
                            m.setRange(number);
                            String name = Arrays.stream(m.getRange().split(",")).map(epbsEnumCache::getEnumValue).filter(Objects::nonNull).map(IBean::getNameString).collect(Collectors.joining(","));
                            m.setName(name);
                        }
                    }
                    if (exclude) {
                        excepts.add(m);
                    } else {
                        includes.add(m);
                    }
                }
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FactorSelectorPlugin.ENTRYENTITY);
            writeBackIconVisible();
            for (DynamicObject obj : entryEntity) {
                Long id = obj.getLong("id");
                Long selectedRowId = Long.parseLong(getPageCache().get("selectedRowId"));
                if (Objects.equals(id, selectedRowId)) {
                    RuleScopeDim data = new RuleScopeDim();
                    data.setMembers(includes);
                    data.setExcepts(excepts);
                    // Scope mode and fill-in show the merged include and except condition strings.
                    // Factor mode shows the comma-joined field names.
                    if (primaryKey.startsWith(WebRulePlugin.SCOPEDF7) || isFactorFieldFillIn) {
                        String iStr = EmrRuleHelper.getFieldString(includes, true);
                        String eStr = EmrRuleHelper.getFieldString(excepts, false);
                        String str = EmrRuleHelper.mergeFieldString(iStr, eStr);
                        obj.set(FactorSelectorPlugin.ColField, str);
                    } else {
                        // 逻辑编辑F7返回的是实体默认取字段名称
                        obj.set(FactorSelectorPlugin.ColField, includes.stream().map(RuleMember::getName).collect(Collectors.joining(",")));
                    }

                    // fieldstr gets a RuleScopeDim holding both lists, even in factor mode where
                    // excepts is empty.
                    obj.set(FactorSelectorPlugin.ColFieldStr, JSONUtils.toString(data));
                }
            }
            this.getView().updateView(FactorSelectorPlugin.ENTRYENTITY);
        }
        if (returnData instanceof ListSelectedRowCollection) {
            // This path uses the grid's current row, not the cached selectedRowId. The pair
            // supplies the display text and the JSON.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            Long fieldId = LongUtil.toLong(getModel().getValue("id", entryCurrentRowIndex));
            Pair<String, String> memberPair = ShareRuleHelper.getFieldPair(fieldId, (ListSelectedRowCollection) returnData);
            this.getView().getModel().setValue("field", memberPair.p1, entryCurrentRowIndex);
            this.getView().getModel().setValue("fieldstr", memberPair.p2, entryCurrentRowIndex);
        }
    }

    /**
     * Reapplies the per-row disables recorded by the last write-back. Absent or blank cache
     * entries are skipped.
     */
    private void writeBackIconVisible() {
        String forbidden = getPageCache().get("memberForbidden");
        if (StringUtils.isNotBlank(forbidden)) {
            List<Integer> memberForbidden = JSONUtils.parseArray(forbidden, Integer.class);
            if (memberForbidden != null) {
                memberForbidden.forEach(x -> {
                    this.getView().setEnable(false, x.intValue(), new String[]{ColMember});
                });
            }
        }
        String allowed = getPageCache().get("memberAllowed");
        if (StringUtils.isNotBlank(allowed)) {
            List<Integer> memberAllowed = JSONUtils.parseArray(allowed, Integer.class);
            if (memberAllowed != null) {
                memberAllowed.forEach(x -> {
                    this.getView().setEnable(false, x.intValue(), getDisableFillCol());
                });
            }
        }
    }

    /**
     * Renders members by condition type read from each member's number: Equals and Includes give
     * the range itself, Like gives LIKE("range"), and other types give an empty entry that is
     * still joined. For example, Equals "a", Like "b" and an unknown type give a,LIKE("b"), with a
     * trailing comma.
     */
    private static String getFieldString(List<RuleMember> includes) {
        String iStr = includes.stream().map(x -> {
            RuleFieldTypeEnum typeEnum = RuleFieldTypeEnum.getEnumFromValue(x.getNumber());
            String rst = "";
            if (typeEnum == RuleFieldTypeEnum.Equals) {
                rst += x.getRange();
            } else if (typeEnum == RuleFieldTypeEnum.Includes) {
                rst += x.getRange();
            } else if (typeEnum == RuleFieldTypeEnum.Like) {
                rst += "LIKE(\"" + x.getRange() + "\")";
            }
            return rst;
        }).collect(Collectors.joining(","));
        return iStr;
    }


    /**
     * Checks the rows and returns them. In scope mode every filled row's remark must suit its data
     * type. Unless the nullable parameter allows it, at least one row must be filled. In fill-in
     * modes, remarks are folded into the JSON columns. Rows without a usable value are dropped,
     * and the rest go to the parent together with the logic model and primaryKey before the form
     * closes.
     */
    void exitAndReturn() {
        String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(FactorSelectorPlugin.ENTRYENTITY);
        // Without an entry collection the form just closes and returns no data.
        if (entryEntity == null) {
            getView().close();
            return;
        }
        int count = 0;
        int rowNum = 0;
        // rowNum counts every row, including empty ones, so the row number in the error message
        // matches the grid position. For example, a failing third row is reported as row 3.
        for (DynamicObject d : entryEntity) {
            if (StringUtils.isNotEmpty(d.getString(FactorSelectorPlugin.ColMember)) || StringUtils.isNotEmpty(d.getString(FactorSelectorPlugin.ColField)) || StringUtils.isNotEmpty(d.getString(FIELD_TEXT))) {
                count++;
                // 值域编辑字段检查类型根据明细字段检查
                if (StringUtils.isNotBlank(primaryKey) && primaryKey.startsWith(WebRulePlugin.SCOPEDF7)) {
                    String fieldValue = d.getString(FIELD_TEXT);
                    BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(d.getString("datatype"));
                    if (!EmrRuleHelper.checkFieldValue(typeEnum, fieldValue, null)) {
                        getView().showErrorNotification(ResManager.loadKDString("第%1$s行字段的类型是“%2$s”，请检查数据的正确性。", "FactorSelectorPlugin_6", "epm-emr-formplugin",
                                new Object[]{rowNum + 1, typeEnum.getDesc().loadKDString()}));
                        return;
                    }
                }
            }
            rowNum++;
        }
        // 确认是否可以为空
        if (count <= 0 && !isReturnDataNullable()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少设置一行数据。", "FactorSelectorPlugin_5", "epm-emr-formplugin", new Object[0]));
            return;
        }

        // 字段补充填充主维度备注 or 全填备注
        boolean isFillIn = isFieldFillIn();
        boolean isDimFill = isDimFillIn();
        // Field rows are always processed, and dimension rows only in dim fill-in mode. A field
        // row's fieldstr is replaced by a new RuleFactor carrying only the remark. A dimension row
        // with a remark keeps its saved memberstr and sets the first member's text, adding a
        // member when there is none; a dimension row without memberstr gets a new factor.
        if (isFillIn) {
            for (DynamicObject dyn : entryEntity) {
                if (isDimFill || "field".equals(dyn.getString("fieldtype"))) {
                } else {
                    continue;
                }
                if ("field".equals(dyn.getString("fieldtype"))) {
                    RuleFactor factor = getRuleFactor(dyn);
                    dyn.set(ColFieldStr, JSONUtils.toString(factor));
                } else {
                    if (!StringUtils.isEmpty(dyn.getString(FIELD_TEXT))) {
                        // memberstr有数据则赋值mem0text
                        RuleFactor factor = null;
                        if (StringUtils.isNotBlank(dyn.getString(ColMemberStr))) {
                            factor = JSONUtils.parse(dyn.getString(ColMemberStr), RuleFactor.class);
                            if (CollectionUtils.isEmpty(factor.getMembers())) {
                                RuleMember ruleMember = new RuleMember();
                                ruleMember.setText(dyn.getString(FIELD_TEXT));
                                if (factor.getMembers() == null) {
                                    factor.setMembers(new ArrayList<>(1));
                                }
                                factor.getMembers().add(ruleMember);
                            } else {
                                factor.getMembers().get(0).setText(dyn.getString(FIELD_TEXT));
                            }
                        } else {
                            factor = getRuleFactor(dyn);
                        }
                        dyn.set(ColMemberStr, JSONUtils.toString(factor));
                    }
                }
            }
        }
        // 数据过滤
        entryEntity = entryEntity.stream()
                // 维度成员 OR 字段设置 OR 备注
                .filter(d -> StringUtils.isNotBlank(d.getString(FactorSelectorPlugin.ColMember)) && StringUtils.isNotBlank(d.getString(FactorSelectorPlugin.ColMemberStr))
                        || StringUtils.isNotBlank(d.getString(FactorSelectorPlugin.ColField)) && StringUtils.isNotBlank(d.getString(FactorSelectorPlugin.ColFieldStr))
                        || StringUtils.isNotBlank(d.getString(FIELD_TEXT)))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // The logic model comes from the page cache, which holds either the opener's parameter or
        // the last model picked in the F7.
        JSONObject result = new JSONObject();
        result.put("collection", entryEntity);
        result.put(LogicModel, JSONUtils.parse(getPageCache().get(LogicModel), RuleOptionProps.class));
        result.put("primaryKey", primaryKey);

        // The result is set as the return data and also pushed to the parent before the form
        // closes.
        this.getView().setReturnData(result);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Builds a RuleFactor from the row's id, number and name, with a single member whose only
     * content is the remark text.
     */
    private RuleFactor getRuleFactor(DynamicObject dyn) {
        RuleFactor factor = new RuleFactor();
        factor.setId(dyn.getString("id"));
        factor.setNumber(dyn.getString("number"));
        factor.setName(dyn.getString("name"));
        RuleMember ruleMember = new RuleMember();
        ruleMember.setText(dyn.getString(FIELD_TEXT));
        factor.setMembers(new ArrayList<>(1));
        factor.getMembers().add(ruleMember);
        return factor;
    }

    /**
     * 允许为空
     *
     * @return
     */
    private Boolean isReturnDataNullable() {
        // The parameter must be a String. Only "true", in any case, allows returning with no
        // filled row.
        return Boolean.parseBoolean((String) getFormCustomParam("nullable"));
    }
}
