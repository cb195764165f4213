/*
 * A list form plugin that shows merge progress log records, filtered by the model, business
 * domain, entity dimension and member, scenario, year and period chosen in the form header. Header
 * values come either from a serialized flow context passed as a custom parameter when the form
 * opens, or from member F7 pickers restricted to the selected domain's dimensions and views.
 * _ctx() gathers the header lazily into a cached McFlowContext; changes to most header fields
 * clear that cache and refresh the list, whose filter is rebuilt from it. Toolbar buttons force
 * selected unfinished records to a new status or request termination of running ones, each only
 * after a confirmation callback.
 */
package kd.epm.emr.formplugin.allinone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.thread.AbortThreadHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class EmrMergeOperationLogPlugin extends AbstractEmrBaseListPlugin {

    private static final Log log = LogFactory.getLog(EmrMergeOperationLogPlugin.class);

    /**
     * Header field keys; appending "_id" to a key reads the selected base data id, which the code
     * compares with 0 to detect an empty field.
     */
    public static final String MODEL = "model";
    public static final String DOMAIN = "domain";
    public static final String ENTITYDIM = "entitydim";
    public static final String ENTITY = "entity";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";

    /**
     * Key of the bill list control that displays the merge progress records.
     */
    public static final String BILLLISTAP = "billlistap";

    /**
     * Fields whose F7 selection this plugin intercepts; registerListener also adds DOMAIN, while
     * MODEL is not registered.
     */
    private static final List<String> f7Fields = Arrays.asList(ENTITYDIM, ENTITY, SCENARIO, YEAR, PERIOD);

    /**
     * Context built from the header by _ctx(); null means it must be rebuilt, and resetCtx() sets
     * it back to null whenever a relevant field changes.
     */
    private McFlowContext flowContext;

    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object reqData, UserMemoryBean oriData) {
        return false;
    }

    /**
     * When the form is opened with a "context" parameter, the header is prefilled from the id half
     * (p1) of each context pair, so the list can show matching records without any user input.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without the parameter, ctx is null and the header stays empty; the list then stays empty
        // because getBillListFilter falls back to its always-false filter.
        McFlowContext ctx = (McFlowContext) deSerializedBytes((String) this.getFormCustomParam("context"));
        if (ctx != null) {
            this.getModel().setValue(MODEL, ctx.getModelId());
            this.getModel().setValue(DOMAIN, ctx.getDomainId());
            this.getModel().setValue(ENTITYDIM, ctx.getEntityDim().p1);

            this.getModel().setValue(SCENARIO, ctx.getScene().p1);
            this.getModel().setValue(YEAR, ctx.getYear().p1);
            this.getModel().setValue(PERIOD, ctx.getPeriod().p1);

            // The entity member comes from the separate "selectedOrgId" parameter, not from the
            // context.
            this.getModel().setValue(ENTITY, LongUtil.toLong(this.getFormCustomParam("selectedOrgId")));
        }
        // setDimVisible treats a domain id of 0 as "no domain chosen" and does nothing.
        setDimVisible(LongUtil.toLong(this.getValue("domain_id")));
        refreshBillListData();
    }

    /**
     * Relabels the year, period and scenario fields with the names of the first dimension of each
     * type in the domain, and hides the scenario field when the domain has no scenario dimension.
     */
    private void setDimVisible(Long domainId) {
        // With no domain, captions and scenario visibility are left as they were.
        if (domainId == 0) {
            return;
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);

        Long yearDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Year)
                .findFirst().orElse(null);
        Long periodDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Period)
                .findFirst().orElse(null);
        Long scenarioDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario)
                .findFirst().orElse(null);

        // Year and period captions are set only when the domain has both dimensions; if either is
        // missing, both keep their current captions.
        if (yearDimId != null && periodDimId != null) {
            DimensionBean yearDimBean = emrModelCache.getDimensionById(yearDimId);
            BasedataEdit yearEdit = (BasedataEdit) this.getControl(YEAR);
            yearEdit.setCaption(new LocaleString(yearDimBean.getName().getLocaleValue()));

            DimensionBean periodDimBean = emrModelCache.getDimensionById(periodDimId);
            BasedataEdit periodEdit = (BasedataEdit) this.getControl(PERIOD);
            periodEdit.setCaption(new LocaleString(periodDimBean.getName().getLocaleValue()));
        }
        this.getView().setVisible(scenarioDimId != null, SCENARIO);
        if (scenarioDimId != null) {
            DimensionBean scenarioDimBean = emrModelCache.getDimensionById(scenarioDimId);
            BasedataEdit scenarioEdit = (BasedataEdit) this.getControl(SCENARIO);
            scenarioEdit.setCaption(new LocaleString(scenarioDimBean.getName().getLocaleValue()));
        }
        // Pushes the visibility and caption change of the scenario field to the client.
        this.getView().updateView(SCENARIO);
    }

    /**
     * Hooks setFilter into the bill list, so every list refresh appends the header-based filter
     * from getBillListFilter.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addF7SelectListener(this, f7Fields.toArray(new String[0]));
        this.addF7SelectListener(this, DOMAIN);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ((Control) evt.getSource()).getKey();
    }

    /**
     * Narrows or replaces the selection lookup for each header field; a field that depends on an
     * empty upstream field cancels the lookup and shows an error instead.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        String name = event.getProperty().getName();
        if (!Objects.equals(MODEL, name)) {
            if (Objects.equals(DOMAIN, name)) {
                if (getModelId() == 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“体系”。", "EmrMergeOperationLogPlugin_1", "epm-emr-formplugin"));
                    event.setCancel(true);
                } else {
                    // Only domains of the current model whose isconsolidation flag is "1" can be
                    // picked.
                    event.addCustomQFilter(
                            new QFilter(MODEL, QCP.equals, this.getModelId()).and("isconsolidation", QCP.equals, "1"));
                }
            } else if (Objects.equals(ENTITYDIM, name)) {
                if (this.getValue(DOMAIN) == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeOperationLogPlugin_2", "epm-emr-formplugin"));
                    event.setCancel(true);
                } else {
                    EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
                    BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
                    Set<Long> dimids = domainBean.getDimensions().stream()
                            .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Entity)
                            .collect(Collectors.toSet());
                    // When the domain has no entity dimension, the condition 1 = 0 matches
                    // nothing, so the lookup opens empty rather than unfiltered.
                    if (dimids.isEmpty()) {
                        event.addCustomQFilter(new QFilter("1", QCP.equals, 0));
                    } else {
                        event.addCustomQFilter(new QFilter("id", QCP.in, dimids));
                    }
                }
            } else if (Objects.equals(ENTITY, name)) {
                showMemberF7(event, name, DimTypeEnum.Entity, null);
            } else if (Objects.equals(YEAR, name) || Objects.equals(PERIOD, name) || Objects.equals(SCENARIO, name)) {
                if (this.getValue(DOMAIN) == null) {
                    event.setCancel(true);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeOperationLogPlugin_2", "epm-emr-formplugin"));
                } else {
                    // The three-way mapping turns the field key into the dimension type to search
                    // for in the domain.
                    DimTypeEnum dimType = Objects.equals(SCENARIO, name)
                            ? DimTypeEnum.Scenario
                            : Objects.equals(YEAR, name)
                            ? DimTypeEnum.Year
                            : Objects.equals(PERIOD, name) ? DimTypeEnum.Period : DimTypeEnum.Currency;

                    EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
                    BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
                    Long dimensionId = domainBean.getDimensions().stream()
                            .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == dimType)
                            .findFirst().orElse(0L);
                    // When the domain lacks a dimension of this type, the method returns without
                    // adding a filter or cancelling the event.
                    if (dimensionId == 0) {
                        return;
                    }
                    showMemberF7(event, name, dimType, dimensionId);
                }
            }
        }
    }

    /**
     * Builds the member F7 parameters for one dimension type, then either opens the custom member
     * picker (when the lookup was triggered by a click) or applies the member filter to the
     * standard lookup list.
     */
    private void showMemberF7(BeforeF7SelectEvent event, String name, DimTypeEnum dimType, Long dimId) {
        MemberF7Parameter f7Param;
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));

        if (dimType == DimTypeEnum.Entity) {
            // Only entity dimensions that are both part of the domain and flagged as consolidation
            // dimensions in it qualify.
            Set<Long> dimIds =
                    domainBean.getDimensions().stream().filter(dId -> emrModelCache.getDimTypeByDimensionId(dId).getDimTypeEnum() == DimTypeEnum.Entity && domainBean.isConsolidationDim(dId)).collect(Collectors.toSet());
            if (dimIds.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("业务模型中没有开启合并特性的主体维度。", "EmrMergeOperationLogPlugin_3", "epm-emr-formplugin"));
            }

            // The parameter is anchored on one arbitrary dimension of the set, since the set has
            // no order; setDimensionQfilter still lets the picker cover all of them.
            f7Param = new EmrMemberF7Parameter(getModelId(), dimIds.iterator().next());
            f7Param.setModelId(getModelId());
            f7Param.setDimensionQfilter(new QFilter("id", QCP.in, dimIds).toSerializedString());
            f7Param.setClearSelectWhenChangeView(false);

            // Allowed views per entity dimension are non-group views that the domain lists for
            // that dimension and whose parent group view is a consolidation group. Example: group
            // G is a consolidation group holding views V1 and V2, and the domain lists only V1, so
            // only V1 is added.
            List<Long> allViewIds = new ArrayList<>(16);
            dimIds.forEach(dId -> {
                Map<String, ViewBean> viewMap = emrModelCache.getViewMapByDim(dId);
                List<Long> dimViews = domainBean.getDimViewMap().get(dId);
                Set<Long> groupIds = viewMap.values().stream().filter(v -> v.isGroup() && v.isConsolidation()).map(BaseBean::getId).collect(Collectors.toSet());
                allViewIds.addAll(viewMap.values().stream().filter(v -> !v.isGroup() && dimViews.contains(v.getId()) && groupIds.contains(v.getGroupId())).map(BaseBean::getId).collect(Collectors.toList()));
            });
            f7Param.setViewFilterList(allViewIds);
        } else {
            f7Param = new EmrMemberF7Parameter(getModelId(), dimId);
            // Other dimensions use the views the domain lists for them, or an empty list when it
            // lists none.
            f7Param.setViewFilterList(domainBean.getDimViewMap().getOrDefault(dimId, new ArrayList<>(1)));
        }

        f7Param.setOrderBy("longnumber");// 排序
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        // Year, period and scenario must be leaf members; entity members may be parents as well.
        f7Param.setOnlySelLeaf(dimType != DimTypeEnum.Entity);
        f7Param.setMultiSelect(false);

        // Preselects the member currently held in the field.
        f7Param.setSelectId(LongUtil.toLong(getModel().getValue(name + "_id")));
        if ("click".equals(event.getSourceMethod())) {
            // The close callback's action id is the field key, which closedCallBack uses to route
            // the result to dealF7Value.
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, name));
            // Cancelling stops the standard lookup from opening in addition to the custom picker.
            event.setCancel(true);
        } else {
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(f7Param.listFilter().toFilter());
        }
    }

    protected void resetCtx() {
        flowContext = null;
    }

    /**
     * Changes cascade down the header: a new model clears everything below it, and a new domain
     * clears every dimension field and relabels them. A new member only invalidates the context
     * and reloads the list. Events with an empty change set are ignored, and the entity dimension
     * field itself triggers no reset.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            if (Objects.equals(MODEL, name)) {
                resetCtx();
                this.clearDataAfterPropertyChanged(DOMAIN, ENTITYDIM, ENTITY, SCENARIO, YEAR, PERIOD);
            } else if (Objects.equals(DOMAIN, name)) {
                resetCtx();
                this.clearDataAfterPropertyChanged(ENTITYDIM, ENTITY, SCENARIO, YEAR, PERIOD);
                setDimVisible(LongUtil.toLong(this.getValue("domain_id")));
            } else if (Objects.equals(ENTITY, name) || Objects.equals(SCENARIO, name) || Objects.equals(YEAR, name) || Objects.equals(PERIOD, name)) {
                resetCtx();
                refreshBillListData();
            }
        }
        super.propertyChanged(e);
    }

    /**
     * Clears the selection before reloading, so rows chosen under an old filter cannot be passed
     * to the toolbar actions; the refresh re-runs setFilter.
     */
    private void refreshBillListData() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(this.getBillListFilter());
    }

    /**
     * Builds the filter only when the header is complete; checkSelectParam(false) keeps this
     * silent during automatic refreshes, and the later _ctx() check then passes without a message.
     */
    private QFilter getBillListFilter() {
        if (this.checkSelectParam(false)) {
            QFilter qFilter = new QFilter("model", QCP.equals, this._ctx().getModelId());
            qFilter.and("bizdomain", QCP.equals, this._ctx().getDomainId());
            qFilter.and("scenario", QCP.equals, this._ctx().getScene().p1);
            qFilter.and("year", QCP.equals, this._ctx().getYear().p1);
            qFilter.and("period", QCP.equals, this._ctx().getPeriod().p1);
            // The subject type column is matched against the entity dimension id.
            qFilter.and("subjecttype", QCP.equals, this._ctx().getEntityDim().p1);
            // The merge subject is matched by member number (p2), not by id like the other
            // columns.
            qFilter.and("mergesubject.number", QCP.equals, this._ctx().getEntityMember().p2);
            return qFilter;
        } else {
            // The condition 1 = 0 makes an incomplete header show an empty list instead of every
            // record.
            return new QFilter("1", QCP.equals, 0);
        }
    }

    /**
     * Empties the given fields inside a beginInit/endInit pair, updates each field's view
     * explicitly, then reloads the list, which is now empty because the header is incomplete.
     */
    private void clearDataAfterPropertyChanged(String... fields) {
        getModel().beginInit();
        Arrays.stream(fields).forEach(field -> getModel().setValue(field, null));
        getModel().endInit();
        Arrays.stream(fields).forEach(field -> this.getView().updateView(field));

        refreshBillListData();
    }

    /**
     * Each toolbar action checks the current selection before asking for confirmation; the actual
     * change happens in confirmCallBack under the matching callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (itemKey) {
            case "btn_delete":
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择要强制失败的记录。", "EmrMergeOperationLogPlugin_4", "epm-emr-formplugin"));
                } else {
                    this.getView().showConfirm(
                            ResManager.loadKDString("请确认是否强制失败合并执行日志的记录？", "EmrMergeOperationLogPlugin_5",
                                    "epm-emr-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("action_delete", this));
                }
                break;
            case "taskstop":
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择要终止的记录。", "EmrMergeOperationLogPlugin_6", "epm-emr-formplugin"));
                    break;
                } else {
                    // Only records reported as running can be terminated; when none qualify, the
                    // list is reloaded so the user sees current statuses before choosing again.
                    List<Long> ids = getRunRecorderIds(selectedRows);
                    if (ids.isEmpty()) {
                        billList.refresh();
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择运行中状态的记录。", "EmrMergeOperationLogPlugin_7", "epm-emr-formplugin"));
                        break;
                    }
                    this.getView()
                            .showConfirm(ResManager.loadKDString("请确定是否终止运行中的智能合并进程?", "EmrMergeOperationLogPlugin_8",
                                            "epm-emr-formplugin"),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_taskstop", this));
                }
                break;
            case "refresh":
                refreshBillListData();
                break;
        }
    }

    /**
     * Reads the primary key of each selected row, which must be a Long, and lets
     * MergeProcessHelper pick the running records; itemClick and confirmCallBack treat an empty
     * result as "no running record selected".
     */
    public List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        List<Long> selectIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKey = (Long) selectedRow.getPrimaryKeyValue();
            selectIds.add(primaryKey);
        }
        return MergeProcessHelper.getRunRecorderIds(selectIds);
    }

    /**
     * Checks the header in a fixed order: model, domain, entity member plus entity dimension,
     * scenario (only if the domain has a scenario dimension), year, period. It stops at the first
     * gap, optionally showing its message. Example: model and domain set but no entity gives the
     * "执行组织" message, and year is never checked.
     */
    private boolean checkSelectParam(boolean isShowMsg) {
        if (this.getModel().getValue(MODEL) == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择“体系”。", "EmrMergeOperationLogPlugin_1", "epm-emr-formplugin"));
            }
            return false;
        } else if (this.getModel().getValue(DOMAIN) == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择“业务模型”。", "EmrMergeOperationLogPlugin_2", "epm-emr-formplugin"));
            }
            return false;
        } else if (this.getModel().getValue(ENTITY) != null && this.getModel().getValue(ENTITYDIM) != null) {
            BizModelDomainBean domainBean =
                    this.getModelCache().getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
            Long scenarioDimId = domainBean.getDimensions().stream()
                    .filter(dimId -> getModelCache().getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario)
                    .findFirst().orElse(null);
            if (scenarioDimId != null && LongUtil.toLong(this.getModel().getValue("scenario_id")) == 0) {
                if (isShowMsg) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“情景”。", "EmrMergeOperationLogPlugin_10", "epm-emr-formplugin"));
                }
                return false;
            }
            if (LongUtil.toLong(this.getModel().getValue("year_id")) == 0) {
                if (isShowMsg) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“财年”。", "EmrMergeOperationLogPlugin_11", "epm-emr-formplugin"));
                }
                return false;
            }
            if (LongUtil.toLong(this.getModel().getValue("period_id")) == 0) {
                if (isShowMsg) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择“期间”。", "EmrMergeOperationLogPlugin_12", "epm-emr-formplugin"));
                }
                return false;
            }
            return true;
        } else {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“执行组织”。", "EmrMergeOperationLogPlugin_9", "epm-emr-formplugin"));
            }
            return false;
        }
    }

    /**
     * Runs the confirmed toolbar action; the selection is read again here, so it reflects the rows
     * selected when the dialog closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("exitTip".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        } else if ("action_delete".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                BillList billList = (BillList) this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Set<Long> deleteIds = new HashSet<>(16);
                for (ListSelectedRow lr : selectedRows) {
                    deleteIds.add((Long) lr.getPrimaryKeyValue());
                }

                // The batch is rejected as a whole if any selected record is already in FAIL,
                // SUCCESS, TERMINATION or SKIP status.
                QFilter qf = new QFilter("id", QCP.in, deleteIds);
                qf.and("status", QCP.in,
                        Arrays.asList(ProgressStatusEnum.FAIL.getCode(), ProgressStatusEnum.SUCCESS.getCode(),
                                ProgressStatusEnum.TERMINATION.getCode(), ProgressStatusEnum.SKIP.getCode()));
                boolean exists = QueryServiceHelper.exists("emr_mergeprogressentity", qf.toArray());
                if (exists) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只能强制失败进行中或终止中的记录。", "EmrMergeOperationLogPlugin_13", "epm-emr-formplugin"));
                    return;
                }
                // The ids are Long values joined with commas into the IN list; for example ids 101
                // and 102 give "where fid in (101,102)".
                StringJoiner joiner = new StringJoiner(",");
                for (Long pkId : deleteIds) {
                    joiner.add(pkId.toString());
                }
                String deleteSql = "update t_emr_mergeprogressentity set fstatus = 3 where fid in (%s)";
                // The status is written with a direct update on the EMR database route, not
                // through the ORM.
                DB.update(AppDBRouteEnum.EMR.getDbRoute(), String.format(deleteSql, joiner));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "EmrMergeOperationLogPlugin_14", "epm-emr-formplugin"));

                // Clears the selection and reloads, so the updated statuses are shown and the same
                // rows are not acted on again.
                billList.setClearSelection(true);
                billList.refresh();
            }

        } else if ("action_taskstop".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                BillList billList = (BillList) this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Running records are recomputed because statuses may have changed while the
                // dialog was open.
                List<Long> ids = getRunRecorderIds(selectedRows);
                if (!ids.isEmpty()) {
                    // The status is marked as terminating and the abort flag is raised; the list
                    // is reloaded immediately, so it may still show the interim status, which is
                    // why the message asks the user to refresh later.
                    MergeProcessHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                    AbortThreadHelper.setMergerProcessAbortFlag(ids);
                }
                billList.refresh();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("发起终止成功，请稍后刷新查看状态。",
                                "EmrMergeOperationLogPlugin_15", "epm-emr-formplugin"));
            }
        }
    }

    /**
     * Both operations act on the list's current row: one opens the detailed process log in a new
     * main tab, the other shows the record's "log" field in a message view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("viewdetaillog".equals(e.getOperateKey())) {
            MergeProcessHelper.showDetailProcessLogView(this.getView(), IDUtils.toLong2(this.getBillList()
                    .getCurrentSelectedRowInfo().getPrimaryKeyValue()), ShowType.MainNewTabPage);
        } else if ("viewlog".equals(e.getOperateKey())) {
            MergeProcessHelper.showErrorMessageView(this.getView(),
                    ResManager.loadKDString("执行日志", "EmrMergeOperationLogPlugin_16", "epm-emr-formplugin"),
                    "emr_mergeprogressentity", "log",
                    IDUtils.toLong2(this.getBillList().getCurrentSelectedRowInfo().getPrimaryKeyValue()));
        }
    }

    /**
     * Action ids equal the field keys passed as CloseCallBack ids in showMemberF7; other callbacks
     * are ignored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case YEAR:
            case PERIOD:
            case SCENARIO:
            case ENTITY:
                dealF7Value(actionId, evt.getReturnData());
                break;
        }
    }

    /**
     * Takes the first member returned by the single-select picker; a null result or an empty list
     * (picker closed without a choice) leaves the field unchanged.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if (returnData != null) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                EpbsSelectedMember selectedMember = multiF7Result.getSelectedMemberList().get(0);
                if (ENTITY.equals(actionId)) {
                    // The entity picker can span several consolidation entity dimensions, so the
                    // entity dimension is set from the chosen member first; changing it triggers
                    // no refresh, and the ENTITY change that follows reloads the list with both
                    // fields consistent.
                    this.getModel().setValue(ENTITYDIM, selectedMember.getDimId());
                }
                this.getModel().setValue(actionId, selectedMember.getId());
            }
        }
    }

    /**
     * Builds and caches the flow context from the header; when checkSelectParam(true) fails, it
     * shows the error and returns null, leaving the cache empty.
     */
    protected McFlowContext _ctx() {
        if (flowContext == null) {
            if (checkSelectParam(true)) {
                DynamicObject domain = (DynamicObject) this.getModel().getValue(DOMAIN);
                flowContext = new McFlowContext(this.getModelId(), domain.getLong("id"));

                List<Pair<Long, String>> bizModels = new ArrayList<>(16);
                Long domainId = LongUtil.toLong(this.getModel().getValue("domain_id"));
                EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
                // Collects the id and number of every business model that belongs to the selected
                // domain.
                modelCache.getBizModelMap().values().stream()
                        .filter(bizModel -> domainId.equals(bizModel.getBizModelDomainId()))
                        .forEach(bizModel -> bizModels.add(Pair.onePair(bizModel.getId(), bizModel.getNumber())));
                flowContext.setBizModelList(bizModels);

                DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
                DynamicObject period = (DynamicObject) this.getModel().getValue(PERIOD);
                DynamicObject entityDim = (DynamicObject) this.getModel().getValue(ENTITYDIM);
                DynamicObject entityMember = (DynamicObject) this.getModel().getValue(ENTITY);

                // Without a scenario dimension, the scene is the pair (0, ""), so scenario-based
                // filters see an id of 0.
                if (flowContext.isExistScenario()) {
                    DynamicObject scenario = (DynamicObject) this.getModel().getValue(SCENARIO);
                    flowContext.setScene(Pair.onePair(scenario.getLong("id"), scenario.getString("number")));
                } else {
                    flowContext.setScene(Pair.onePair(0L, ""));
                }
                // The currency pair is always set to (0, "").
                flowContext.setPcCurrency(Pair.onePair(0L, ""));
                flowContext.setYear(Pair.onePair(year.getLong("id"), year.getString("number")));
                flowContext.setPeriod(Pair.onePair(period.getLong("id"), period.getString("number")));
                flowContext.setEntityDim(Pair.onePair(entityDim.getLong("id"), entityDim.getString("number")));
                flowContext.setEntityMember(Pair.onePair(entityMember.getLong("id"), entityMember.getString("number")));
            }
        }

        return flowContext;
    }

}
