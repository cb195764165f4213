/*
 * Drives a consolidation control page: the user picks a model, a consolidation business-model
 * domain, an optional business model, and a consolidation entity member with its scenario, year,
 * period and currency. The chosen entity member's merge-flow tree is then shown as rows of a tree
 * grid. Toolbar items act on the selected rows: one-key merge, calculate, convert, stage commit or
 * send-back, the operation log, progress and status dialogs. All of these read one lazily built
 * McFlowContext from `_ctx()`, which needs `checkSelectParam` to pass. Every selection change
 * calls `resetCtx()` so the next call rebuilds it from the form. Selections are saved as a JSON
 * object in the user-memory bean by `setUserMemory` and written back to the fields once a
 * remembered domain is restored.
 */
package kd.epm.emr.formplugin.allinone;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.flow.executor.McFlowExecuteContext;
import kd.epm.emr.business.allinone.flow.executor.McOpFlowService;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.common.allinone.model.MessageInfo;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.allinone.taskjob.AllInOneRealTimeJobHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.collection.AllParentMemIterable;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.elasticsearch.common.util.set.Sets;

/**
 * Its only mutable state is `flowContext`. Every other value is read from the form model on
 * demand, so handlers can run in any order as long as `resetCtx()` follows each change to a
 * selection field.
 */
public class EmrMergeControlListPlugin extends AbstractEmrBaseListPlugin {
    private static final Log log = LogFactory.getLog(EmrMergeControlListPlugin.class);

    /**
     * Property keys of the header fields. For a basedata field, `getValue(key + "_id")` reads the
     * selected record's id, which is how the code below gets ids without loading the referenced
     * object.
     */
    public static final String DATAMODELTEXT = "datamodeltext";
    public static final String MODEL = "model";
    public static final String DOMAIN = "domain";
    public static final String BIZMODEL = "bizmodel";
    public static final String ENTITYDIM = "entitydim";
    public static final String ENTITYMEMBER = "entitymember";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String CURRENCY = "currency";

    /**
     * One key serves as both the tree-grid control and its entry entity. Rows are rebuilt from
     * scratch by `refreshTreeListData`, with one row per merge-flow node.
     */
    public static final String TREE_ENTITY = "treeentryentity";
    /**
     * Slot in the user-memory bean that holds the JSON of remembered selections, keyed by field
     * name with id values. `setUserMemory` writes it and `afterChangeUserMemoryKey` reads it back.
     */
    public static final String MEMORY_CACHE_KEY = "mergeControlPage";

    /**
     * Close-callback id of the step-selection dialog. `closedCallBack` sends its returned map to
     * `stageOp`.
     */
    private static final String ITEM_STAGEOP = "stageop";

    // 之前记录前端选择的缓存
    private static final List<String> f7Fields = Arrays.asList(BIZMODEL,
            ENTITYDIM,
            ENTITYMEMBER,
            SCENARIO,
            YEAR,
            PERIOD,
            CURRENCY);

    /**
     * The remembered-field list is limited to the domain and the JSON slot. The other selections
     * are not restored one key at a time; they are restored in bulk from the JSON in
     * `afterChangeUserMemoryKey`.
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        userMemoryBean.getProp().setF7Fields(Arrays.asList(DOMAIN, MEMORY_CACHE_KEY));
        return userMemoryBean;
    }

    /**
     * Filters which remembered values may be applied. The model always passes. A domain passes
     * only if its id is non-null and the cached domain is a consolidation domain, and in that case
     * the id is also stored as a link value. A domain id of null or 0, or a domain that is not a
     * consolidation domain, is rejected. Any other key is left to the base class.
     */
    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean bean) {
        if (MODEL.equals(node.getControlKey())) {
            return true;
        }
        if (DOMAIN.equals(node.getControlKey())) {
            if (IDUtils.isNotNull(IDUtils.toLong(value))) {
                if (EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(IDUtils.toLong(value)).isConsolidation()) {
                    bean.putLinkValue(DOMAIN, IDUtils.toLong(value));
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return super.beforeChangeUserMemoryKey(node, value, bean);
        }
    }

    /**
     * Runs only for the domain key. After the domain view refreshes with a non-zero id, it sets
     * dimension captions and visibility. It then copies every remembered F7 value from the JSON
     * slot into the form, fills the label, and rebuilds the grid without messages. Nothing beyond
     * the visibility step happens when no JSON was saved yet.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        try {
            if (DOMAIN.equals(curNode.getControlKey())) {
                getView().updateView("domain");
                Long domainId = LongUtil.toLong(getValue("domain_id"));
                if (domainId != 0L) {
                    setDimVisible(domainId);
                    JSONObject json = bean.getSrcJson(MEMORY_CACHE_KEY);
                    if (json != null) {
                        // The values are assigned in init mode, so each field's view has to be
                        // pushed explicitly after `endInit`, as the two updateView steps below do.
                        getModel().beginInit();
                        // `json.getLong(k)` returns null for a key never remembered, so such a
                        // field is cleared instead of keeping a stale value.
                        f7Fields.forEach(k -> getModel().setValue(k, json.getLong(k)));
                        EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
                        // The label shows the remembered business model's name when one was saved.
                        // Otherwise it falls back to the domain's name, matching what the
                        // business-model picker writes into the same field.
                        if (LongUtil.toLong(json.getLong(BIZMODEL)) != 0L) {
                            getModel().setValue(DATAMODELTEXT, modelCache.getBizModelById(json.getLong(BIZMODEL)).getNameString());
                        } else if (LongUtil.toLong(getValue("domain_id")) != 0L) {
                            getModel().setValue(DATAMODELTEXT, modelCache.getBizModelDomainById(LongUtil.toLong(getValue("domain_id"))).getNameString());
                        }
                        getModel().endInit();
                        f7Fields.forEach(k -> getView().updateView(k));
                        getView().updateView(DATAMODELTEXT);
                        refreshTreeListData(false);
                    }
                }
            }

        } catch (Throwable e) {
            log.error(e);
            getView().showTipNotification(String.format(ResManager.loadKDString("数据异常，请刷新页面，异常信息为%s。", "EmrMergeControlListPlugin_1", "epm-emr-formplugin"), AdjustCommonServiceHelper.toString(e)));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Adjusts the dimension fields to the domain. A zero id does nothing. Year and period captions
     * are renamed only when the domain has both of those dimension types. Scenario and currency
     * are hidden when the domain lacks that dimension type, and otherwise shown with the
     * dimension's own name as caption.
     */
    private void setDimVisible(Long domainId) {
        if (domainId == 0L) {
            return;
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
        // Each stream keeps the first dimension of the given type in the domain's dimension order
        // and yields null when there is none. The visibility decisions below depend on that null.
        Long yearDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Year).findFirst().orElse(null);
        Long periodDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Period).findFirst().orElse(null);
        Long scenarioDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario).findFirst().orElse(null);
        Long currencyDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Currency).findFirst().orElse(null);

        if (yearDimId != null && periodDimId != null) {
            DimensionBean yearDimBean = emrModelCache.getDimensionById(yearDimId);
            BasedataEdit yearEdit = getControl(YEAR);
            yearEdit.setCaption(new LocaleString(yearDimBean.getName().getLocaleValue()));

            DimensionBean periodDimBean = emrModelCache.getDimensionById(periodDimId);
            BasedataEdit periodEdit = getControl(PERIOD);
            periodEdit.setCaption(new LocaleString(periodDimBean.getName().getLocaleValue()));
        }

        getView().setVisible(scenarioDimId != null, SCENARIO);
        if (scenarioDimId != null) {
            DimensionBean scenarioDimBean = emrModelCache.getDimensionById(scenarioDimId);
            BasedataEdit scenarioEdit = getControl(SCENARIO);
            scenarioEdit.setCaption(new LocaleString(scenarioDimBean.getName().getLocaleValue()));
        }

        getView().setVisible(currencyDimId != null, CURRENCY);
        if (currencyDimId != null) {
            DimensionBean currencyDimBean = emrModelCache.getDimensionById(currencyDimId);
            BasedataEdit currencyEdit = getControl(CURRENCY);
            currencyEdit.setCaption(new LocaleString(currencyDimBean.getName().getLocaleValue()));
        }
        // Scenario and currency views are refreshed in every case, so a visibility change made
        // above also reaches the client.
        getView().updateView(SCENARIO);
        getView().updateView(CURRENCY);
    }

    /**
     * Registers three routes: clicks on the business-model label go to `click`, items of toolbar
     * `mergetoolbarap` go to `itemClick`, and F7 opening for the seven selection fields plus the
     * domain goes to `beforeF7Select`.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(DATAMODELTEXT);
        this.addItemClickListeners("mergetoolbarap");
        this.addF7SelectListener(this, f7Fields.toArray(new String[0]));
        this.addF7SelectListener(this, DOMAIN);
    }

    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
    }

    /**
     * Only the business-model label is handled here. It opens the domain picker, whose result
     * comes back through `closedCallBack` under the same key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (DATAMODELTEXT.equals(clickKey)) {
            showFormSelBizModelList();
        }

    }

    /**
     * Restricts or replaces the lookup for each selection field. The model field gets no extra
     * handling. Entity dimension is limited to the entity-type dimensions of the selected domain.
     * Entity member and the four period-style fields open a member F7 built by `showMemberF7`.
     * Each branch needs a domain first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        String name = event.getProperty().getName();
        if (Objects.equals(MODEL, name)) {

        } else if (Objects.equals(ENTITYDIM, name)) {
            if (getValue(DOMAIN) == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeControlListPlugin_2", "epm-emr-formplugin"));
                event.setCancel(true);
                return;
            }
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(getValue("domain_id")));
            Set<Long> dimids = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Entity).collect(Collectors.toSet());
            if (dimids.isEmpty()) {
                // A domain with no entity dimension gets a filter on `1 = 0`, which matches no
                // rows, so the lookup opens empty rather than listing every dimension.
                event.addCustomQFilter(new QFilter("1", "=", 0));
                return;
            }
            event.addCustomQFilter(new QFilter("id", "in", dimids));
        } else if (Objects.equals(ENTITYMEMBER, name)) {
            // With messages on and org checks off, this requires model, domain, scenario (when the
            // domain has one), year and period, but not the entity or currency. A missing value
            // makes `checkSelectParam` throw a business exception that names it.
            if (!checkSelectParam(true, false)) {
                event.setCancel(true);
                return;
            }
            showMemberF7(event, name, DimTypeEnum.Entity, null);
        } else if (Objects.equals(YEAR, name) || Objects.equals(PERIOD, name) || Objects.equals(SCENARIO, name) || Objects.equals(CURRENCY, name)) {
            if (getValue(DOMAIN) == null) {
                event.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeControlListPlugin_2", "epm-emr-formplugin"));
                return;
            }
            // Maps the field name to its dimension type. Example: `period` becomes
            // `DimTypeEnum.Period`, and any name that is not scenario, year or period falls
            // through to currency.
            DimTypeEnum dimType = Objects.equals(SCENARIO, name) ? DimTypeEnum.Scenario : Objects.equals(YEAR, name) ? DimTypeEnum.Year : Objects.equals(PERIOD, name) ? DimTypeEnum.Period : DimTypeEnum.Currency;
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(getValue("domain_id")));
            Long dimensionId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == dimType).findFirst().orElse(0L);
            // When the domain has no dimension of that type, the id resolves to 0 and the default
            // lookup proceeds without the member filter.
            if (dimensionId == 0L) {
                return;
            }
            showMemberF7(event, name, dimType, dimensionId);
        }
    }

    /**
     * Builds a single-select member F7 ordered by long number, shown as number plus name, with
     * views enabled and permission checks on. For an entity it allows parent members; for other
     * dimensions it allows only leaves. It preselects the field's current id and passes the
     * business model when one is chosen. A click opens the custom F7, whose result returns through
     * `closedCallBack` keyed by the field name; otherwise the same filter is put on the standard
     * list lookup.
     */
    private void showMemberF7(BeforeF7SelectEvent event, String name, DimTypeEnum dimType, Long dimId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(getValue("domain_id")));
        MemberF7Parameter f7Param;
        if (dimType == DimTypeEnum.Entity) {
            // Only entity dimensions flagged as consolidation dimensions in the domain qualify. If
            // there are none, a business exception is thrown before any F7 opens.
            Set<Long> dimIds = domainBean.getDimensions().stream()
                    .filter(dId -> emrModelCache.getDimTypeByDimensionId(dId).getDimTypeEnum() == DimTypeEnum.Entity && domainBean.isConsolidationDim(dId))
                    .collect(Collectors.toSet());
            if (dimIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("业务模型中没有开启合并特性的主体维度。", "EmrMergeControlListPlugin_3", "epm-emr-formplugin"));
            }
            // The F7's own dimension is whichever id the set yields first. The dimension filter on
            // the next lines widens the choice to every qualifying dimension.
            f7Param = new EmrMemberF7Parameter(getModelId(), dimIds.iterator().next());
            f7Param.setModelId(getModelId());
            f7Param.setDomainId(domainBean.getId());

            f7Param.setDimensionQfilter(new QFilter("id", "in", dimIds).toSerializedString());
            f7Param.setClearSelectWhenChangeView(false);

            List<Long> allViewIds = new ArrayList<>(16);
            List<Long> allEffectiveIds = new ArrayList<>(16);
            // Gathers every view of every qualifying dimension, plus the members that are
            // version-effective under each view's root. Example: dimension A with views v1 and v2
            // gives view list [v1, v2], and the member filter becomes the union of the effective
            // ids under both roots.
            dimIds.forEach(dId -> {
                if (domainBean.isConsolidationDim(dId)) {
                    domainBean.getDimViewIds(dId).forEach(vId -> {
                        allViewIds.add(vId);
                        allEffectiveIds.addAll(getEffectiveIds(dId, vId));

                    });
                }
            });
            f7Param.setViewFilterList(allViewIds);
            f7Param.setCustomFilters(new QFilter("id", "in", allEffectiveIds).toSerializedString());
        } else {
            f7Param = new EmrMemberF7Parameter(getModelId(), dimId);
            // Non-entity dimensions use the views the domain assigns to that dimension. A
            // dimension with no entry in the view map gets an empty list.
            f7Param.setViewFilterList(domainBean.getDimViewMap().getOrDefault(dimId, new ArrayList<>(1)));
        }
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(dimType != DimTypeEnum.Entity);
        f7Param.setMultiSelect(false);
        if (getModel().getValue(BIZMODEL) != null) {
            f7Param.setBizModelId(LongUtil.toLong(getModel().getValue(BIZMODEL + "_id")));
        }
        f7Param.setSelectId(LongUtil.toLong(getModel().getValue(name + "_id")));
        // A click opens the custom F7 and cancels the platform's own lookup. Any other source
        // keeps the standard list and only narrows it with the member filter built above.
        if ("click".equals(event.getSourceMethod())) {
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, name));
            event.setCancel(true);
        } else {
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(f7Param.listFilter().toFilter());
        }
    }

    /**
     * Takes the root of the given view together with all of its descendants and keeps only the ids
     * that are effective for the form's current domain, scenario, year and period. Because those
     * values are read when the F7 opens, choosing period fields first narrows the entity list.
     */
    private Set<Long> getEffectiveIds(Long dimId, Long viewId) {
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), LongUtil.toLong(getValue("domain_id")), dimId,
                LongUtil.toLong(getValue(SCENARIO + "_id")), LongUtil.toLong(getValue(YEAR + "_id")), LongUtil.toLong(getValue(PERIOD + "_id")));
        MemberBean rootMember = EmrMemberCacheHelper.get(param.getModelId(), param.getEntityDimensionId()).getRootMember(viewId);
        List<Long> allIds = rootMember.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toList());
        allIds.add(rootMember.getId());
        return EntityVersioningUtil.filterEntityByVersion(param, allIds);
    }

    /**
     * Cascades each selection change into the fields that depend on it. Changing the model clears
     * everything below it. An emptied business-model label clears the domain as well; a filled one
     * keeps the domain and clears the dimension fields. Domain, business-model and member-field
     * changes are saved with `setUserMemory`, and the member fields also rebuild the grid.
     * Context-bearing changes call `resetCtx()` so `_ctx()` is rebuilt.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();//查找变化的属性
        ChangeData[] changeSet = e.getChangeSet();
        // An event without change entries only goes to the base class, so the cascade never runs
        // on an empty change set.
        if (changeSet.length <= 0) {
            super.propertyChanged(e);
            return;
        }
        if (Objects.equals(MODEL, name)) {
            resetCtx();
            clearDataAfterPropertyChanged(DOMAIN, BIZMODEL, ENTITYDIM, ENTITYMEMBER, SCENARIO, YEAR, PERIOD, CURRENCY);
        } else if (Objects.equals(DATAMODELTEXT, name)) {
            // Null or whitespace-only text counts as clearing the business model, so the domain is
            // cleared along with everything below it.
            if (null == changeSet[0].getNewValue() || StringUtils.isEmpty(changeSet[0].getNewValue().toString().trim())) {
                clearDataAfterPropertyChanged(DOMAIN, BIZMODEL, ENTITYDIM, ENTITYMEMBER, SCENARIO, YEAR, PERIOD, CURRENCY);
            } else {
                clearDataAfterPropertyChanged(ENTITYDIM, ENTITYMEMBER, SCENARIO, YEAR, PERIOD, CURRENCY);
            }

            // Visibility and grid refresh run only for a non-null new value, so clearing the label
            // leaves captions as they are.
            if (changeSet[0].getNewValue() != null && changeSet[0].getNewValue() != changeSet[0].getOldValue()) {
                setDimVisible(LongUtil.toLong(getValue("domain_id")));
                refreshTreeListData(false);
            }
        } else if (Objects.equals(DOMAIN, name)) {
            resetCtx();
            clearDataAfterPropertyChanged(BIZMODEL, ENTITYDIM, ENTITYMEMBER, SCENARIO, YEAR, PERIOD, CURRENCY);
            // Only the domain id is saved here. Restoring the domain later relies on the link
            // value set in `beforeChangeUserMemoryKey`, not on this JSON entry.
            setUserMemory(MapInitHelper.ofMap(DOMAIN, LongUtil.toLong(getValue("domain_id"))));
        } else if (Objects.equals(BIZMODEL, name)) {
            resetCtx();
            setUserMemory(MapInitHelper.ofMap(BIZMODEL, LongUtil.toLong(getValue("bizmodel_id"))));
        } else if (Objects.equals(ENTITYDIM, name)) {
            setUserMemory(MapInitHelper.ofMap(ENTITYDIM, LongUtil.toLong(getValue("entitydim_id"))));
        } else if (Objects.equals(ENTITYMEMBER, name)
                || Objects.equals(SCENARIO, name)
                || Objects.equals(YEAR, name)
                || Objects.equals(PERIOD, name)
                || Objects.equals(CURRENCY, name)) {
            resetCtx();
            // A cleared field is not written to memory, so its previously remembered id stays in
            // the JSON.
            if (getModel().getValue(name) != null) {
                setUserMemory(MapInitHelper.ofMap(name, LongUtil.toLong(getModel().getValue(name + "_id"))));
            }
            // The entity dimension always follows the chosen member's own dimension, and a cleared
            // member clears it. This keeps the pair that `checkSelectParam` requires consistent.
            if (Objects.equals(ENTITYMEMBER, name)) {
                DynamicObject entityMember = (DynamicObject) getModel().getValue(ENTITYMEMBER);
                if (entityMember != null) {
                    getModel().setValue(ENTITYDIM, entityMember.getLong("dimension.id"));
                } else {
                    getModel().setValue(ENTITYDIM, null);
                }
            }
            refreshTreeListData(false);
        }
        super.propertyChanged(e);
    }

    /**
     * Rebuilds the grid while keeping expanded nodes. Expanded row ids, which are member ids, are
     * captured first and all rows are deleted. Only a complete selection then produces new rows. A
     * member that is not version-effective for the chosen period leaves the grid empty, with an
     * error only when `isShowMsg` is true. With `isShowMsg` false an incomplete selection returns
     * quietly; with true it throws.
     */
    private void refreshTreeListData(boolean isShowMsg) {
        TreeEntryGrid treeEntry = getView().getControl(TREE_ENTITY);
        List<Long> expandNodes = new ArrayList<>(16);
        if (treeEntry.getExpandNodes() instanceof List) {
            ((List<Object>) treeEntry.getExpandNodes()).forEach(id -> expandNodes.add(LongUtil.toLong(id)));
        }
        List<Integer> expandNodeIndex = new ArrayList<>(expandNodes.size());
        this.getModel().deleteEntryData(TREE_ENTITY);
        if (checkSelectParam(isShowMsg)) {
            McFlowContext context = _ctx();
            FilterOrgStructParam param = new FilterOrgStructParam(context.getModelId(), context.getEntityDim().p1, context.getSceneMemberBean(), (YearMemberBean) context.getFyMemberBean(), context.getPeriodMemberBean());
            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(context.getModelId(), context.getEntityDim().p1);
            // The member's ancestors plus the member itself are checked together against the
            // versioning filter, and the member's own id decides whether the tree is shown.
            List<Long> allParentIds = new AllParentMemIterable().getMemberIdList(emrMemberCache.getMember(context.getEntityMember().p1));
            allParentIds.add(context.getEntityMember().p1);
            Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, allParentIds);
            if (!effectOrgSet.contains(context.getEntityMember().p1)) {
                if (isShowMsg) {
                    getView().showErrorNotification(ResManager.loadKDString("选择的合并主体成员在当前财年期间无效。", "EmrMergeControlListPlugin_4", "epm-emr-formplugin"));
                }
            } else {
                McFlow flowTree = McFlowServiceHelper.queryMergeFlowTree(context);
                MainEntityType mainType = this.getView().getModel().getDataEntityType();
                EntryType entityType = (EntryType) mainType.getAllEntities().get(TREE_ENTITY);
                Map<Integer, DynamicObject> insertData = new HashMap<>(16);
                AtomicInteger curIndex = new AtomicInteger(0);
                // Flattens the flow tree depth-first into a map from sequence to row. Example:
                // root R with children C1 (child G) and C2 gives R=0, C1=1, G=2, C2=3, and each
                // row is then inserted at its sequence index.
                buildEntryTree(flowTree, insertData, curIndex, entityType);
                for (Map.Entry<Integer, DynamicObject> entry : insertData.entrySet()) {
                    this.getModel().createNewEntryRow(TREE_ENTITY, entry.getKey(), entry.getValue());
                    if (expandNodes.contains(entry.getValue().getLong("id"))) {
                        expandNodeIndex.add(entry.getKey());
                    }
                }
                // Collapses the whole tree and re-expands the rows whose member ids were expanded
                // before. When none match, only row 0, the selected entity member, is expanded.
                treeEntry.setCollapse(true);
                if (expandNodeIndex.isEmpty()) {
                    treeEntry.expandOne(0);
                } else {
                    treeEntry.expandOne(expandNodeIndex.stream().mapToInt(Integer::intValue).toArray());
                }
            }
        }
        this.getView().updateView(TREE_ENTITY);
    }

    /**
     * Turns one flow node into a grid row and recurses into its children, taking sequence numbers
     * from the shared counter in pre-order. A new primary key is generated to match the key's type
     * (string or long). Both `id` and `memberid` hold the member id, and `pid` and `parentid` are
     * set only when the member has a parent.
     */
    private void buildEntryTree(McFlow flowNode, Map<Integer, DynamicObject> insertData, AtomicInteger curIndex, EntryType entityType) {
        int seq = curIndex.getAndIncrement();
        MemberBean memberBean = flowNode.getEntityMember();
        DynamicObject newInsertObj = new DynamicObject(entityType);
        newInsertObj.beginInit();

        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        if (primaryKey instanceof VarcharProp) {
            newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
        } else if (primaryKey instanceof LongProp) {
            newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genGlobalLongId());
        }

        IDataEntityProperty dpSeq = entityType.getProperty("seq");
        dpSeq.setValueFast(newInsertObj, seq);

        newInsertObj.set("id", memberBean.getId());
        newInsertObj.set("memberid", memberBean.getId());

        if (memberBean.getParent() != null) {
            newInsertObj.set("pid", memberBean.getParent().getId());
            newInsertObj.set("parentid", memberBean.getParent().getId());
        }

        newInsertObj.set("number", memberBean.getNumber());
        newInsertObj.set("name", memberBean.getNameString());
        MemberBean defCurrencyBean = memberBean.getDefCurrencyBean();
        if (defCurrencyBean != null) {
            newInsertObj.set("currencyname", defCurrencyBean.getNameString());
        }

        newInsertObj.set("ismerge", flowNode.isMergeFlag() ? "1" : "0");
        // A leaf member always shows status "A". A parent member's merge status combines the merge
        // data-source index with the node's merge status.
        newInsertObj.set("mergestatus", memberBean.isLeaf() ? "A" : flowNode.getMergeDataSource().getIndex() + flowNode.getMergeStatus());
        newInsertObj.set("calculatestatus", flowNode.getCalculateStatus(true));
        // The root row has no parent, so its parent-side calculate and flow statuses are fixed at
        // "A" instead of being read from the flow node.
        newInsertObj.set("pccalculatestatus", memberBean.getParent() == null ? "A" : flowNode.getCalculateStatus(false));
        newInsertObj.set("flowstatus", flowNode.getEntityFlowStatus(true));
        newInsertObj.set("pcflowstatus", memberBean.getParent() == null ? "A" : flowNode.getEntityFlowStatus(false));
        newInsertObj.set("begintime", flowNode.getBeginTime());
        newInsertObj.set("endtime", flowNode.getEndTime());
        newInsertObj.set("modifier", flowNode.getModifyName());
        newInsertObj.set("modifytime", flowNode.getModifyTime());
        newInsertObj.set("flowmodifier", flowNode.getFlowModifyName());
        newInsertObj.set("flowmodifytime", flowNode.getFlowModifyTime());
        newInsertObj.endInit();
        // The counter is advanced before the children are visited, so a parent's sequence is
        // always lower than the sequences of its descendants.
        insertData.put(seq, newInsertObj);
        if (!flowNode.getChildren().isEmpty()) {
            for (McFlow childFlow : flowNode.getChildren()) {
                buildEntryTree(childFlow, insertData, curIndex, entityType);
            }
        }
    }

    /**
     * Opens the business-model picker for the current model, limited to consolidation domains,
     * allowing a domain to be picked and not a model, with single selection. It preselects the
     * current business model when its id is non-zero. A model must be chosen first; otherwise an
     * error is shown and nothing opens.
     */
    private void showFormSelBizModelList() {
        long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "EmrMergeControlListPlugin_5", "epm-emr-formplugin"));
            return;
        }

        Long selectId = IDUtils.toLong(getModel().getValue("bizmodel_id"));

        BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();
        bizModelF7Parameter.setMultiSelect(false);
        bizModelF7Parameter.setCanSelectModel(false);
        bizModelF7Parameter.setCanSelectDomain(true);
        if (selectId != 0L) {
            bizModelF7Parameter.setSelectedIds(Lists.newArrayList(selectId));
        }
        bizModelF7Parameter.setModelQFilter(new QFilter("id", "=", modelId).toSerializedString());
        bizModelF7Parameter.setDomainQFilter(new QFilter("isconsolidation", "=", "1").toSerializedString());
        bizModelF7Parameter.setBizModelQFilter(new QFilter("id", "=", -1L).toSerializedString());

        BizModelF7Util.openF7(getView(), new CloseCallBack(this, DATAMODELTEXT), bizModelF7Parameter);
    }

    /**
     * Nulls the given fields in init mode, clearing the label too whenever the domain or business
     * model is among them. It then refreshes each view and rebuilds the grid without messages.
     * Because a selection field was cleared, that rebuild normally leaves the grid empty.
     */
    private void clearDataAfterPropertyChanged(String... fields) {
        getModel().beginInit();
        Arrays.stream(fields).forEach(f -> {
            getModel().setValue(f, null);
            if (DOMAIN.equals(f) || BIZMODEL.equals(f)) {
                getModel().setValue(DATAMODELTEXT, null);
            }
        });
        getModel().endInit();
        Arrays.stream(fields).forEach(f -> getView().updateView(f));
        getView().updateView(DATAMODELTEXT);

        refreshTreeListData(false);
    }

    /**
     * Dispatches toolbar items. Refresh is the only grid rebuild that passes `true`, so it is the
     * one path that reports a missing selection or an ineffective member to the user. Unknown item
     * keys are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "onekeymerge":
                doOnekeyMerge();
                break;
            case "showoperationlog":
                openOperationLog();
                break;
            case "showprogress":
                showMergeProgress(null);
                break;
            case "refresh":
                refreshTreeListData(true);
                break;
            case "stagecommit":
                //阶段提交
                openSelectStepForm(StageOpTypeEnum.COMMIT);
                break;
            case "stageback":
                //阶段打回
                openSelectStepForm(StageOpTypeEnum.BACK);
                break;
            case "execcalculate":
                execcalculate();
                break;
            case "execconvert":
                execconvert();
                break;
            case "showmergeflowstatus":
                showMergeStatusInfo();
                break;
        }
    }

    /**
     * Opens a modal status form and passes it the current flow context in serialized form. It
     * requires a complete selection first.
     */
    private void showMergeStatusInfo() {
        if (checkSelectParam(true)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("emr_mergestatusinfo");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("mergestatusinfo", toByteSerialized(_ctx()));
            getView().showForm(param);
        }
    }

    /**
     * Opens the modal step-selection form for a commit or send-back. `getSelectRows()` is called
     * only for its exception when no row is selected; the rows are read again in `stageOp` once
     * the dialog closes.
     */
    private void openSelectStepForm(StageOpTypeEnum opEnum) {
        if (checkSelectParam(true)) {
            // 校验至少选择了一行
            getSelectRows();
            FormShowParameter param = new FormShowParameter();
            param.setCaption(opEnum.getText());
            param.setFormId("emr_selectflowstep");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("context", toByteSerialized(_ctx()));
            param.setCustomParam("isShowStage", false);
            param.setCustomParam("stageaction", opEnum.getCode());
            param.setCloseCallBack(new CloseCallBack(this, ITEM_STAGEOP));

            StyleCss css = new StyleCss();
            css.setWidth("500");
            css.setHeight("250");

            param.setCustomParam("forcecommit", false);

            param.getOpenStyle().setInlineStyleCss(css);
            getView().showForm(param);
        }
    }

    /**
     * Validates the selection, collects the member ids of the selected rows, and asks
     * `checkCalculate` whether a calculate task may run. On success a real-time calculate task is
     * created for those orgs; otherwise the service message is shown as a tip.
     */
    private void execcalculate() {
        if (!checkSelectParam(true)) {
            return;
        }
        List<DynamicObject> selectedRows = getSelectRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个组织进行操作。", "EmrMergeControlListPlugin_6", "epm-emr-formplugin"));
        }
        ExecuteContext execContext = new ExecuteContext(_ctx().getModelId(), _ctx().getDomainId(), _ctx().getScene().p1, _ctx().getYear().p1, _ctx().getPeriod().p1);
        execContext.setSubjectDimId(_ctx().getEntityDim().p1);
        ResultBox result = MergeControlServiceHelper.checkCalculate(execContext, selectedRows.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()), MergeTaskTypeEnum.CALCULATE, null);
        if (result.isSuccess()) {
            CalculateMergeCondition condition = new CalculateMergeCondition();
            condition.setRuleCondition(1);
            condition.setExcuteOrgSet(selectedRows.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()));
            AllInOneRealTimeJobHelper.createTask(this, MergeTaskTypeEnum.CALCULATE, execContext, condition);
        } else {
            getView().showTipNotification(result.getMessageText());
        }
    }

    private void execconvert() {
        if (!checkSelectParam(true)) {
            return;
        }
        List<DynamicObject> selectedRows = getSelectRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个组织进行操作。", "EmrMergeControlListPlugin_6", "epm-emr-formplugin"));
        }
        ExecuteContext execContext = new ExecuteContext(_ctx().getModelId(), _ctx().getDomainId(), _ctx().getScene().p1, _ctx().getYear().p1, _ctx().getPeriod().p1);
        execContext.setSubjectDimId(_ctx().getEntityDim().p1);
        // A parent-currency number is passed only when `isEffectPcNumber` accepts it; otherwise
        // null is sent to both the check and the task condition.
        String pcCurrencyNumber = MergeControlServiceHelper.isEffectPcNumber(_ctx().getPcCurrency().p2) ? _ctx().getPcCurrency().p2 : null;
        ResultBox result = MergeControlServiceHelper.checkCalculate(execContext,
                selectedRows.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()), MergeTaskTypeEnum.CONVERT, pcCurrencyNumber);
        if (result.isSuccess()) {
            ConvertMergeCondition condition = new ConvertMergeCondition();
            condition.setPcCurrencyNumber(MergeControlServiceHelper.isEffectPcNumber(_ctx().getPcCurrency().p2) ? _ctx().getPcCurrency().p2 : null);
            condition.setExcuteOrgSet(getSelectRows().stream().map(p -> p.getLong("id")).collect(Collectors.toSet()));
            AllInOneRealTimeJobHelper.createTask(this, MergeTaskTypeEnum.CONVERT, execContext, condition);
        } else {
            getView().showTipNotification(result.getMessageText());
        }
    }

    /**
     * Starts a one-key merge of the selected orgs. A result that is not a success shows a tip, and
     * an error result throws. The returned data is a set of progress ids: an empty set shows a tip
     * asking to run the merge again, and a non-empty one opens the progress form on those ids.
     */
    private void doOnekeyMerge() {
        if (!checkSelectParam(true)) {
            return;
        }
        List<DynamicObject> selectedRows = getSelectRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个组织进行合并。", "EmrMergeControlListPlugin_7", "epm-emr-formplugin"));
        }
        ExecuteContext execContext = new ExecuteContext(_ctx().getModelId(), _ctx().getDomainId(), _ctx().getScene().p1, _ctx().getYear().p1, _ctx().getPeriod().p1);
        execContext.setSubjectDimId(_ctx().getEntityDim().p1);
        ResultBox resultBox = MergeControlServiceHelper.executeCslInOne(execContext, new MergeCondition(),
                selectedRows.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()));
        if (resultBox.isNotSuccess()) {
            getView().showTipNotification(resultBox.getMessageText());
            return;
        } else if (resultBox.isError()) {
            throw new KDBizException(resultBox.getMessageText());
        }
        Set<Long> progressIdSet = (Set<Long>) resultBox.getData();
        if (CollectionUtils.isEmpty(progressIdSet)) {
            getView().showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行“智能合并”操作。", "EmrMergeControlListPlugin_8", "epm-emr-formplugin"));
            return;
        } else {
            showMergeProgress(progressIdSet);
        }
    }

    /**
     * Opens a modal form that carries the dialog type code together with model, domain, entity
     * dimension, year, period and, when present, scenario ids from the context. A close callback
     * is attached only when a name is given.
     */
    private void showConfirmDialog(String formId, String caption, MergeTaskTypeEnum dispatcherType, String closeCallBackName) {
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dialogtype", dispatcherType.getCode());
        showParameter.setCustomParam("model", _ctx().getModelId());
        showParameter.setCustomParam("domain", _ctx().getDomainId());
        showParameter.setCustomParam("entityDim", _ctx().getEntityDim().p1);
        if (_ctx().getScene() != null) {
            showParameter.setCustomParam("scenario", _ctx().getScene().p1);
        }
        showParameter.setCustomParam("year", _ctx().getYear().p1);
        showParameter.setCustomParam("period", _ctx().getPeriod().p1);

        if (closeCallBackName != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackName);
            showParameter.setCloseCallBack(closeCallBack);
        }

        getView().showForm(showParameter);
    }

    /**
     * Opens the progress form for the current context. A null or empty set shows progress without
     * filtering by id; otherwise a copy of the ids is serialized into the parameters. On close,
     * the `mergeProgress` callback rebuilds the grid.
     */
    private void showMergeProgress(Set<Long> progressIdSet) {
        if (!checkSelectParam(true)) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_showprogress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", _ctx().getModelId());
        param.setCustomParam("domain", _ctx().getDomainId());
        param.setCustomParam("bizModelId", _ctx().getBizModelId());
        param.setCustomParam("entityDim", _ctx().getEntityDim().p1);
        if (_ctx().getScene() != null) {
            param.setCustomParam("scenario", _ctx().getScene().p1);
        }
        param.setCustomParam("year", _ctx().getYear().p1);
        param.setCustomParam("period", _ctx().getPeriod().p1);
        param.setCloseCallBack(new CloseCallBack(this, "mergeProgress"));
        if (CollectionUtils.isNotEmpty(progressIdSet)) {
            param.setCustomParam("mergeProgressId", ObjectSerialUtil.toByteSerialized(new HashSet<>(progressIdSet)));
        }
        getView().showForm(param);
    }

    /**
     * Opens the operation log for exactly one selected org. The page id joins this page's id, a
     * fixed tag and the row number, so the same org maps to the same tab. An open tab is activated
     * instead of opened again. A new tab opens through the parent view when there is one, and
     * `sendFormAction` pushes the queued action to the view that received it.
     */
    private void openOperationLog() {
        if (checkSelectParam(true)) {
            List<DynamicObject> selectRows = getSelectRows();
            if (selectRows.size() != 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "EmrMergeControlListPlugin_9", "epm-emr-formplugin"));
            }
            String pageId = getView().getPageId() + "mergeoperationlog" + selectRows.get(0).getString("number");
            IFormView view = getView();
            IFormView parentView = view.getParentView();
            IFormView mainPageView = view.getMainView();
            IFormView childView = null;
            if (null != mainPageView) {
                childView = mainPageView.getView(pageId);
            }
            if (childView == null) {
                FormShowParameter param = new FormShowParameter();
                param.setPageId(pageId);
                param.setFormId("emr_mergeoperationlog");
                param.setCustomParam("fromMerge", true);
                param.setCustomParam("KEY_MODEL_ID", getModelId());
                param.setCustomParam("context", toByteSerialized(_ctx()));
                param.setCustomParam("selectedOrgId", selectRows.get(0).getString("id"));

                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, parentView != null ? parentView : getView(), getBizAppId());

                if (null != parentView) {
                    parentView.showForm(param);
                    view.sendFormAction(parentView);
                } else {
                    getView().showForm(param);
                }
            } else {
                childView.activate();
                view.sendFormAction(childView);
            }
        }
    }

    /**
     * Maps the grid's selected indices to row entities and skips indices with no row. It throws
     * when nothing remains, so callers never receive an empty list.
     */
    private List<DynamicObject> getSelectRows() {
        List<DynamicObject> rows = new ArrayList<>(10);
        int[] rs = getTreeSelectedRows();
        for (int r : rs) {
            if (this.getModel().getEntryRowEntity(TREE_ENTITY, r) != null) {
                rows.add(this.getModel().getEntryRowEntity(TREE_ENTITY, r));
            }
        }
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "EmrMergeControlListPlugin_9", "epm-emr-formplugin"));
        }
        return rows;
    }

    private int[] getTreeSelectedRows() {
        TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
        return treeEntry.getSelectRows();
    }

    /**
     * The default check also requires the entity dimension, the entity member and, when the domain
     * has a currency dimension, a currency.
     */
    private boolean checkSelectParam(boolean isShowMsg) {
        return checkSelectParam(isShowMsg, true);
    }

    /**
     * Checks in a fixed order: model, domain, entity (when `isCheckOrg`), scenario if the domain
     * has one, currency if `isCheckOrg` and the domain has one, then year and period. Year and
     * period are required for every domain. With `isShowMsg` true the first gap throws a business
     * exception naming that field; with false it returns false and shows nothing.
     */
    private boolean checkSelectParam(boolean isShowMsg, boolean isCheckOrg) {
        if (getModel().getValue("model") == null) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“体系”。", "EmrMergeControlListPlugin_10", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }
        if (getModel().getValue(DOMAIN) == null) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeControlListPlugin_2", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }
        if (isCheckOrg && (getModel().getValue(ENTITYDIM) == null || getModel().getValue(ENTITYMEMBER) == null)) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“合并主体”。", "EmrMergeControlListPlugin_11", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }
        BizModelDomainBean domainBean = getModelCache().getBizModelDomainById(LongUtil.toLong(getValue("domain_id")));
        Long scenarioDimId = domainBean.getDimensions().stream().filter(dimId -> getModelCache().getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario).findFirst().orElse(null);
        if (scenarioDimId != null && LongUtil.toLong(getModel().getValue("scenario_id")) == 0L) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“情景”。", "EmrMergeControlListPlugin_12", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }

        Long currencyDimId = domainBean.getDimensions().stream().filter(dimId -> getModelCache().getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Currency).findFirst().orElse(null);
        if (isCheckOrg && currencyDimId != null && LongUtil.toLong(getModel().getValue("currency_id")) == 0L) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“币种”。", "EmrMergeControlListPlugin_13", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }
        if (LongUtil.toLong(getModel().getValue("year_id")) == 0L) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“财年”。", "EmrMergeControlListPlugin_14", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }
        if (LongUtil.toLong(getModel().getValue("period_id")) == 0L) {
            if (isShowMsg) {
                throw new KDBizException(ResManager.loadKDString("请先选择“期间”。", "EmrMergeControlListPlugin_15", "epm-emr-formplugin"));
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Only the `exitTip` confirmation is handled, and only a Yes answer closes the view.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("exitTip".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                getView().close();
            }
        }
    }

    /**
     * Routes dialog results by action id. Member F7s set their field, and the task dialog reports
     * success or failure. Progress closing rebuilds the grid, the business-model picker fills
     * domain and label, and the step dialog runs `stageOp`. A null return, meaning the dialog was
     * closed without a choice, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case YEAR:
            case PERIOD:
            case SCENARIO:
            case CURRENCY:
            case ENTITYMEMBER:
                dealF7Value(actionId, evt.getReturnData());
                break;
            case "calculateTaskCloseBack":
                if (evt.getReturnData() != null) {
                    // The task dialog returns its result as a JSON string under `taskinfo`.
                    // `data.success` selects between refresh with a success notice and a message
                    // showing `data.errormsg`.
                    String taskInfoJson = (String) ((Map<?, ?>) evt.getReturnData()).get("taskinfo");
                    JSONObject taskInfo = JSONObject.parseObject(taskInfoJson, Feature.OrderedField);
                    boolean success = taskInfo.getJSONObject("data").getBoolean("success");
                    if (success) {
                        refreshTreeListData(false);
                        getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "EmrMergeControlListPlugin_16", "epm-emr-formplugin"));
                    } else {
                        getView().showMessage(taskInfo.getJSONObject("data").getString("errormsg"), null, MessageTypes.Default);
                    }
                }
                break;
            case "mergeProgress":
                refreshTreeListData(false);
                break;
            // 业务模型
            case DATAMODELTEXT: {
                List<BizModelF7SelectVO> vos = (List<BizModelF7SelectVO>) evt.getReturnData();
                if (CollectionUtils.isNotEmpty(vos)) {
                    BizModelF7SelectVO vo = vos.get(0);
                    // The domain is set before the label. The label's handler, which hides or
                    // shows dimension fields and rebuilds the grid, then runs against the new
                    // domain. A business-model id of 0 means only a domain was picked and is
                    // stored as null.
                    getModel().setValue("domain", vo.getDomainId());
                    getModel().setValue(BIZMODEL, vo.getBizModelId() == 0 ? null : vo.getBizModelId());
                    getModel().setValue(DATAMODELTEXT, vo.getName());
                }
                break;
            }
            case ITEM_STAGEOP: {
                Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
                if (resultMap != null) {
                    stageOp(resultMap);
                }
                break;
            }
        }
    }

    /**
     * Reads the step dialog's result. `isEc` equal to `EC` sets the flag; `includeson` "1" means
     * only the selected rows, "2" direct children, and anything else all descendants. The op code
     * is mapped back to its enum and submitted for the selected orgs. Success shows a notice, and
     * errors or tips are listed one per line. The context is then reset and the grid rebuilt, so
     * flow statuses show the result.
     */
    private void stageOp(Map<String, Object> resultMap) {
        boolean isEc = "EC".equals(resultMap.get("isEc"));
        String includeSon = (String) resultMap.get("includeson");
        RangeEnum rangeEnum = "1".equals(includeSon) ? RangeEnum.ONLY : "2".equals(includeSon) ? RangeEnum.DIRECTSUB : RangeEnum.ALL;
        String opType = (String) resultMap.get("stageoptype");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        McOpFlowService opFlowService = new McOpFlowService(
                new McFlowExecuteContext(_ctx(), opEnum, isEc, getSelectRows().stream().map(p -> p.getLong("id")).collect(Collectors.toSet()), rangeEnum));
        ResultBox resultBox = opFlowService.doSubmit();
        if (resultBox.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "EmrMergeControlListPlugin_17", "epm-emr-formplugin"));
        } else if (resultBox.isError()) {
            getView().showMessage(ResManager.loadKDString("操作结果", "EmrMergeControlListPlugin_18", "epm-emr-formplugin"),
                    String.join("\n", resultBox.getErrorList().stream().map(MessageInfo::getMessage).collect(Collectors.toList())), MessageTypes.Default);
        } else if (resultBox.isTip()) {
            getView().showMessage(ResManager.loadKDString("操作结果", "EmrMergeControlListPlugin_18", "epm-emr-formplugin"),
                    String.join("\n", resultBox.getTipList().stream().map(MessageInfo::getMessage).collect(Collectors.toList())), MessageTypes.Default);
        }
        resetCtx();
        refreshTreeListData(false);
    }

    /**
     * Takes the first selected member of an F7 result and ignores empty results. For the entity
     * member the dimension is set first, and setting the member then triggers `propertyChanged`,
     * which syncs the dimension again from the member.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if (returnData != null) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                EpbsSelectedMember selectedMember = (EpbsSelectedMember) multiF7Result.getSelectedMemberList().get(0);
                if (ENTITYMEMBER.equals(actionId)) {
                    getModel().setValue(ENTITYDIM, selectedMember.getDimId());
                }
                getModel().setValue(actionId, selectedMember.getId());
            }
        }
    }

    /**
     * Cached context shared by every toolbar action. It is null until `_ctx()` builds it and is
     * cleared by `resetCtx()`.
     */
    private McFlowContext flowContext;

    /**
     * Builds the context on first use from the current form values. It requires a complete
     * selection, and a gap throws from `checkSelectParam`. The business-model list is the chosen
     * business model, or, when none is chosen, every cached business model of the domain. Scenario
     * and currency become `(0, "")` when the context reports the domain has no such dimension.
     * Year, period, entity dimension and member are stored as `(id, number)` pairs.
     */
    protected McFlowContext _ctx() {
        if (flowContext == null) {
            if (checkSelectParam(true)) {
                DynamicObject domain = (DynamicObject) getModel().getValue("domain");
                flowContext = new McFlowContext(getModelId(), domain.getLong("id"));

                List<Pair<Long, String>> bizModels = new ArrayList<>(16);
                Long domainId = LongUtil.toLong(getModel().getValue("domain_id"));

                if (IDUtils.toLong(getModel().getValue("bizmodel_id")) != 0L) {
                    flowContext.setBizModelId(IDUtils.toLong(getModel().getValue("bizmodel_id")));
                    DynamicObject bizModelDyn = (DynamicObject) getModel().getValue(BIZMODEL);
                    bizModels.add(Pair.onePair(bizModelDyn.getLong("id"), bizModelDyn.getString("number")));
                } else {
                    EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
                    modelCache.getBizModelMap().values().stream().filter(bizModel -> domainId.equals(bizModel.getBizModelDomainId())).forEach(bizModel -> {
                        bizModels.add(Pair.onePair(bizModel.getId(), bizModel.getNumber()));
                    });
                }
                flowContext.setBizModelList(bizModels);
                DynamicObject year = (DynamicObject) getModel().getValue(YEAR);
                DynamicObject period = (DynamicObject) getModel().getValue(PERIOD);
                DynamicObject entityDim = (DynamicObject) getModel().getValue(ENTITYDIM);
                DynamicObject entityMember = (DynamicObject) getModel().getValue(ENTITYMEMBER);
                // The entity id set always holds just the one selected member; the tree itself
                // comes later from the flow query.
                flowContext.setEntityIds(Sets.newHashSet(entityMember.getLong("id")));

                if (flowContext.isExistScenario()) {
                    DynamicObject scenario = (DynamicObject) getModel().getValue(SCENARIO);
                    flowContext.setScene(Pair.onePair(scenario.getLong("id"), scenario.getString("number")));
                } else {
                    flowContext.setScene(Pair.onePair(0L, ""));
                }
                if (flowContext.isExistCurrency()) {
                    DynamicObject currency = (DynamicObject) getModel().getValue(CURRENCY);
                    flowContext.setPcCurrency(Pair.onePair(currency.getLong("id"), currency.getString("number")));
                } else {
                    flowContext.setPcCurrency(Pair.onePair(0L, ""));
                }

                flowContext.setYear(Pair.onePair(year.getLong("id"), year.getString("number")));
                flowContext.setPeriod(Pair.onePair(period.getLong("id"), period.getString("number")));
                flowContext.setEntityDim(Pair.onePair(entityDim.getLong("id"), entityDim.getString("number")));
                flowContext.setEntityMember(Pair.onePair(entityMember.getLong("id"), entityMember.getString("number")));
            }
        }
        return flowContext;
    }

    /**
     * Must follow any change to model, domain, business model or a member field. Without it,
     * `_ctx()` would keep returning values built from the old selection.
     */
    protected void resetCtx() {
        flowContext = null;
    }

    /**
     * Merges the given field-id pairs into the JSON slot, creating the slot when absent. Keys not
     * in the map keep their old values. It then writes the slot back and saves and caches the bean
     * with the page cache. Without a user-memory bean nothing is saved.
     */
    public void setUserMemory(Map<String, Object> maps) {
        UserMemoryBean bean = getUserMemoryBean();
        if (bean != null) {
            JSONObject json = bean.getSrcJson(MEMORY_CACHE_KEY);
            if (json == null) {
                json = new JSONObject();
            }
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                json.put(k, v);
            }
            bean.replaceJson(MEMORY_CACHE_KEY, json);
            UserQuerySelectHelper.saveAndCache(bean, getPageCache());
        }
    }
}
