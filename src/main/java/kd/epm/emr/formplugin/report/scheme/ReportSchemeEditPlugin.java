/*
 * Drives the edit form of a report scheme: the user picks a business model or business domain,
 * then report record dimensions, and each chosen dimension gets a generated text field that opens
 * a member selector whose result becomes that dimension's member range. Chosen dimensions live in
 * dims_entryentity. Ranges are kept in the page cache as AreaElementInfo entries keyed by field
 * key, each holding a Base64-serialized MultiF7Result, and are written to dimmems_entryentity only
 * when a save passes validation. Toolbar buttons move the stored status between plan, enabled and
 * closed, and template-tree events go to TemplateSelectHelper.
 */
package kd.epm.emr.formplugin.report.scheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.cache.model.ReportSchemeCacheHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.constant.IReportSchemeConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.workbench.report.template.TemplateSelectHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * @description 编报方案修改界面
 */
public class ReportSchemeEditPlugin extends AbstractEmrBaseFormPlugin implements IReportSchemeConstant, SearchEnterListener, TreeNodeClickListener,TreeNodeCheckListener, BeforeF7SelectListener, DynamicPage {

    /**
     * Key of the save button; refreshToolBarItems shows it only while a new scheme is being added
     * or when the stored status is plan.
     */
    public static final String BTN_SAVE = "btn_save";


   /**
    * Every this.getModel() call in this class resolves here, to the model of the current view.
    */
   @Override
    protected IDataModel getModel(){
        return this.getView().getModel();
    }

    /**
     * validateSave requires each of these three names among the rows' dim.dtypeid.number values,
     * so a dimension counts only when its type number equals the enum name.
     */
    public static final Set<String> MUST_HAVE_DIMTYPES = Sets.newHashSet(DimTypeEnum.Entity.name(), DimTypeEnum.Year.name(),
            DimTypeEnum.Period.name());

    /**
     * Key of the container that receives one generated text field per report dimension;
     * initDimMemRangePanel fills it and initAreaValueOrListener refreshes it with updateView.
     */
    public static final String DIMMEMSRANGEPANEL = "dimmemsrangepanel";

    @Override
    public void initialize() {
        super.initialize();
        // Template-tree setup is delegated to the shared helper, which is also called from the
        // bind, click, check, search, change, save-check and close hooks below.
        TemplateSelectHelper.of(this).initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbar");
        // Clicks on these two text fields open the dimension and business model selectors in
        // click.
        this.addClickListeners("reportdimtext","bizmodeltext");
        BasedataEdit parentControl = this.getControl("reportschemecatalog");
        // The catalog filter in beforeF7Select is attached only when the catalog control exists on
        // the form.
        if (parentControl!=null){
            parentControl.addBeforeF7SelectListener(this);
        }
        // The range fields are generated at run time and are not part of the form layout, so when
        // a generated page was stored earlier its field keys get click listeners again here; with
        // the second argument true nothing is written to the model.
        Page page = getPage(this.getView());
        if (page != null) {
            initAreaValueOrListener(page, true);
        }
        // 模板树
        TemplateSelectHelper.of(this).registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opening form passes the model id and catalog id as custom parameters, so a new
        // scheme starts with both filled.
        this.getModel().setValue(getModelSign(),this.getFormCustomParam("KEY_MODEL_ID"));
        this.getModel().setValue("reportschemecatalog",this.getFormCustomParam("KEY_REPORTSCHEME_CATALOG_ID"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Filling the two display texts and the range panel is wrapped in beginInit and endInit so
        // these writes act as initialisation rather than user edits, which in propertyChanged
        // would reset the dimension, range and template entries.
        this.getModel().beginInit();
        // 业务模型
        updateBizmodelText();
        // 报表记录维度
        updateReportDimText();

        // Builds the range fields from the loaded dims_entryentity and dimmems_entryentity rows,
        // so it must run after the record data is in the model.
        initDimMemRangePanel();

        this.getModel().endInit();
        // The texts set above are derived, not user changes, so the form is marked unchanged
        // before the user starts editing.
        this.getModel().setDataChanged(false);

        // 模板树
        TemplateSelectHelper.of(this).beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshToolBarItems();
        // 模板树
        TemplateSelectHelper.of(this).afterBindData(e);
        // Set by the opener as a message about the edit lock; shown as a tip only when present.
        String lockMsg = (String) this.getFormCustomParam("lockMsg");
        if (lockMsg != null) {
            this.getView().showTipNotification(lockMsg);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();


        // Keys other than the two text fields fall to default; showFormDimF7 does nothing when the
        // key is not a cached range field, so clicks on other controls open nothing there.
        switch (key){
            case "reportdimtext":
                // 选择报表记录维度
                showFormSelectDims();
                break;
            case "bizmodeltext":
                // 选择业务模型
                showFormSelBizModelList();
                break;

            default:
                showFormDimF7(key);
                break;
        }
        // 模板树
        TemplateSelectHelper.of(this).click(evt);
    }

    /**
     * Opens the member selector for the dimension behind a clicked range field and returns without
     * action when the key has no cached info. The field key doubles as the callback action id,
     * which lets closedCallBack find the same AreaElementInfo when the selector returns.
     */
    protected void showFormDimF7(String itemKey){
        AreaElementInfo elementInfo =
                getAreaElementInfo(itemKey);

        if (elementInfo != null) {
            String dimNumber = elementInfo.getNumber();
            // The action id here must stay equal to the field key, since closedCallBack uses it to
            // look up the element info.
            CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
            EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(getModelId(), dimNumber);
            Long dimId = getModelCache().getDimension(dimNumber).getId();
            Long bizModelId = getBizModelId();
            // The views offered depend on biztype: a business domain ("0") uses the domain's view
            // list for this dimension id; a business model passes its id and uses that model's
            // views for the dimension, setting none when the model lacks it.
            if (isBusinessDomain()) {
                // 业务域
                f7params.setViewFilterList(EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(bizModelId)
                        .getDimViewMap().get(dimId));
            } else {
                f7params.setBizModelId(bizModelId);
                IBizModelDim dim = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId).getBizModelDim(dimNumber);
                if (dim != null) {
                    f7params.setViewFilterList(dim.getViewIds());
                }
            }
            // 指定选中项
            if (StringUtils.isNotEmpty((String) elementInfo.get("memberList"))) {
                // Pre-selects the members chosen earlier by decoding the Base64 MultiF7Result
                // stored under memberList.
                f7params.setSelectedMembers(SpreadMemberHelper.getF7SelectedData((MultiF7Result) SerializationUtils.deSerializeFromBase64((String) elementInfo.get("memberList"))));
            }
            f7params.setEnableView(true);
            // 切换视图时不清空已选项
            f7params.setClearSelectWhenChangeView(false);
            f7params.setReturnAllData(true);
            f7params.setVerifyPermission(true);
            // Multi-select with all data returned, permission checks on and custom, text and time
            // properties shown; the selection comes back to closedCallBack as a MultiF7Result.
            f7params.setMultiSelect(true);
            f7params.setShowCustomProperty(true);
            f7params.setShowTextAndTimeProp(true);
            NewF7Utils.openF8(this.getView(), f7params, closeCallBack);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the scheme catalog field gets a filter here; other F7 fields keep their default
        // lists.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("reportschemecatalog")){
            // Catalogs the user may manage in this model; a null result leaves the list limited by
            // model only, while a non-null collection narrows it to those ids.
            Collection<Long> ids = BizDataPermHelper.getLeftCatalogs(ReportPermTreeHelper.getReportSchemePermContext(getModelId(), DataPermTypeEnum.MANAGE), null);
            QFilter filter= new QFilter("model", "=",getModelId());
            if(ids != null){
                filter.and("id", "in", ids);
            }
            beforeF7SelectEvent.addCustomQFilter(filter);
        }
    }

    /**
     * 树节点勾选事件
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt){
        // Tree check events are handled entirely by the template helper.
        TemplateSelectHelper.of(this).treeNodeCheck(evt);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Search in the template tree is also handled by the helper.
        TemplateSelectHelper.of(this).search(evt);
    }

    /**
     * 选择业务模型对应的一列表界面
     */
    private void showFormSelBizModelList() {
        // The scheme's model must be set before a business model can be picked, since the selector
        // is filtered by it.
        long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "ReportSchemeEditPlugin_2", "epm-emr-formplugin"));
            return;
        }

        // 已选业务模型id（若有）
        Long bizModelId = getBizModelId();
        BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();
        // Single choice only, which matches closedCallBack reading just the first returned entry.
        bizModelF7Parameter.setMultiSelect(false);
        bizModelF7Parameter.setCanSelectModel(false);
        // The current business model or domain, if any, is pre-selected.
        if (IDUtils.isNotNull(bizModelId)) {
            bizModelF7Parameter.setSelectedIds(Lists.newArrayList(bizModelId));
        }
        // Limits the list to the scheme's own model; the next filter hides business models whose
        // enable value is "2".
        bizModelF7Parameter.setModelQFilter(new QFilter("id", "=", modelId).toSerializedString());
        // 可用状态（全部/启用）
        bizModelF7Parameter.setBizModelQFilter(new QFilter("enable", "!=", "2").toSerializedString());

        // Action id bizmodeltext routes the result to the business model branch of closedCallBack.
        BizModelF7Util.openF7(this.getView(), new CloseCallBack(this, "bizmodeltext"), bizModelF7Parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the four status buttons are handled here; any other toolbar key falls through with
        // no action in this method.
        String key = evt.getItemKey();
        switch (key) {
            case "btn_enable":
            case "btn_cancelclose":
            case "btn_disable":
            case "btn_close":
                // Status changes act on the stored record, so unsaved edits must be saved first.
                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "ReportSchemeEditPlugin_19", "epm-emr-formplugin"));
                    return;
                }
                // Button to target status: btn_disable goes back to plan, btn_close to closed, and
                // both btn_enable and btn_cancelclose to enabled.
                RptSchemeStatusEnum toStatus =
                        "btn_disable".equals(key) ? RptSchemeStatusEnum.PLAN
                                : ("btn_close".equals(key)? RptSchemeStatusEnum.CLOSE : RptSchemeStatusEnum.ENABLE);
                // A non-null return is the error text to show; null means the status was changed.
                String msg = ReportSchemeHelper.updateStatus(Sets.newHashSet(getSchemeId()), key, toStatus);
                if (msg != null) {
                    this.getView().showErrorNotification(msg);
                } else {
                    MultiLangEnumBridge btnName = ReportSchemeHelper.getBtnName(key);
                    this.getView().showSuccessNotification(ResManager.loadKDString("%s成功。", "ReportSchemeListPlugin_7", "epm-emr-formplugin", btnName.loadKDString()));
                    // Reloads the stored status so the buttons match the new state; for example
                    // after btn_close only btn_cancelclose stays visible.
                    refreshToolBarItems();
                    // The client form becomes editable only when the scheme is back in plan, the
                    // one status in which validateSave allows saving an existing scheme; every
                    // other target status makes it read-only.
                    IClientViewProxy service = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    if (toStatus == RptSchemeStatusEnum.PLAN) {
                        service.addAction("setFormStatus", OperationStatus.EDIT.getValue());
                    } else {
                        service.addAction("setFormStatus", OperationStatus.VIEW.getValue());
                    }
                }
                break;
        }
    }

    public void refreshToolBarItems() {
        // A new scheme has no stored status yet, so only save is offered.
        if (isStatus(OperationStatus.ADDNEW)) {
            this.getView().setVisible(true,BTN_SAVE);
            this.getView().setVisible(false,"btn_enable","btn_disable","btn_close","btn_cancelclose");
        } else {
            // The status comes from the stored record, not the form, so it reflects changes made
            // by ReportSchemeHelper.updateStatus; a value matching none of the three branches
            // leaves button visibility as it was.
            String status = BusinessDataServiceHelper.loadSingle(getSchemeId(), "emr_rptscheme").getString("status");
            if (RptSchemeStatusEnum.PLAN.getValue().equals(status)) {
                this.getView().setVisible(true,BTN_SAVE,"btn_enable");
                this.getView().setVisible(false,"btn_disable","btn_close","btn_cancelclose");
            } else if (RptSchemeStatusEnum.ENABLE.getValue().equals(status)) {
                this.getView().setVisible(true,"btn_disable","btn_close");
                this.getView().setVisible(false,BTN_SAVE,"btn_enable","btn_cancelclose");
            } else if (RptSchemeStatusEnum.CLOSE.getValue().equals(status)) {
                this.getView().setVisible(true,"btn_cancelclose");
                this.getView().setVisible(false,BTN_SAVE,"btn_enable","btn_disable","btn_close");
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the save operation is checked; other operations pass through this method unchanged.
        String opType = ((FormOperate)e.getSource()).getType();
        // Checks run in order and stop at the first failure, each showing its own message:
        // required fields, number rule, duplicate number in the model, then validateSave.
        // checkNumberRepeat returns true on a duplicate, so unlike the others it is not negated.
        if ("save".equals(opType)) {
            // 若有必填项未填，提示且阻止保存
            if (ControlValIfNullUtil.validateFail2ShowTips(this.getView())
                    // 若有编码规则不符合要求
                    || !NumberRuleUtils.checkNumber(this.getView())
                    // 同一体系下已存在相同编码的记录
                    || checkNumberRepeat()
                    // 保存校验
                    || !validateSave()
            ) {
                e.setCancel(true);
            } else {
                // Only once every check has passed are the cached ranges copied into
                // dimmems_entryentity, so the save that follows stores them with the scheme.
                saveMemberRanges();
                Long schemeId = getSchemeId();
                // The scheme cache is invalidated only when the id is set; what counts as empty is
                // decided by IDUtils.
                if (IDUtils.isNotNull(schemeId)) {
                    // 清除缓存
                    ReportSchemeCacheHelper.invalidateCache(schemeId);
                }
            }
        }
    }

    private Long getSchemeId() {
        // Primary key of the record in the form, converted by IDUtils.toLong.
        return IDUtils.toLong(getModel().getValue("id"));
    }

    /**
     * 构建成员范围
     */
    private void saveMemberRanges() {
        // Range rows are rebuilt from scratch on every save, so ranges cleared in the panel leave
        // no rows behind.
        this.getModel().deleteEntryData("dimmems_entryentity");

        // 1维度主数据字段
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        DynamicObjectCollection dims = this.getModel().getEntryEntity("dims_entryentity");
        // Maps dimension number to id for the chosen report dimensions only.
        dims.forEach(e->dimNumIdMap.put(e.getString("dim.number"), e.getLong("dim.id")));
        // 2成员范围集合
        Map<String, AreaElementInfo> infoMap = getAreaElementInfos();
        // Dimension id to its selected members, plus a running count of the rows to create.
        Map<Long, List<EpbsSelectedMember>> f7DimMems = new HashMap<>(16);
        int size = 0;
        for (AreaElementInfo info : infoMap.values()) {
            if (info.get("memberList") != null) {
                Long dimId = dimNumIdMap.get(info.getNumber());
                // A cached range whose dimension is no longer among the chosen ones gets a null id
                // here and is skipped.
                if (IDUtils.isNotNull(dimId)) {
                    MultiF7Result multiF7Result = (MultiF7Result) SerializationUtils.deSerializeFromBase64((String) info.get("memberList"));
                    List<EpbsSelectedMember> members = multiF7Result.getSelectedMemberList();
                    // A range whose selector returned no members creates no rows.
                    if (CollectionUtils.isNotEmpty(members)) {
                        f7DimMems.put(dimId, members);
                        size += members.size();
                    }
                }
            }
        }
        // 3回写到单据体
        if (size > 0) {
            this.getModel().beginInit();
            // All rows are created in one batch and filled through a running index across
            // dimensions; for example dimensions with 2 and 3 members give rows 0 to 4, one
            // dimension's members at 0 and 1 and the other's at 2 to 4, in HashMap iteration
            // order.
            this.getModel().batchCreateNewEntryRow("dimmems_entryentity", size);
            int index = 0;
            for (Map.Entry<Long, List<EpbsSelectedMember>> entry : f7DimMems.entrySet()) {
                Long dimId = entry.getKey();
                EpbsPropCache propCache = EpbsPropCacheHelper.get(getModelId(), dimId);
                for (EpbsSelectedMember m : entry.getValue()) {
                    this.getModel().setValue("memberdim", dimId, index);
                    this.getModel().setValue("view", m.getViewId(), index);
                    this.getModel().setValue("range", m.getScope(), index);
                    // Type "1" is a plain member row; any other type is treated as a property row,
                    // and type, property and member are set only when the property is found in the
                    // dimension's property cache.
                    if ("1".equals(m.getType())) {
                        this.getModel().setValue("type", "1", index);
                        this.getModel().setValue("member", m.getId(), index);
                    } else {
                        PropBean prop = propCache.getProp(m.getPropId());
                        if (prop != null) {
                            this.getModel().setValue("type", "2", index);
                            this.getModel().setValue("property", prop.getId(), index);
                            // A property row stores either its filter condition or, when there is
                            // none, the chosen property value id in member; exchangeMultiF7Result
                            // reads them back the same way.
                            if(kd.epm.epbs.common.util.StringUtils.isNotEmpty(m.getFilterCondition())){
                                this.getModel().setValue("filtercondition", m.getFilterCondition(), index);
                            }else{
                                this.getModel().setValue("member", m.getId(), index);
                            }
                        }
                    }
                    index++;
                }
            }
            this.getModel().endInit();
        }
    }

    /**
     * Runs the scheme-level save checks in order and returns false at the first failure after
     * showing its message: dimension count and required types, template checks, limits on changing
     * an existing scheme, then existence of the catalog. Returns true only when all pass.
     */
    protected boolean validateSave() {

        // Each row of dims_entryentity is one chosen report dimension; more than 10 rows is
        // rejected.
        DynamicObjectCollection dims = this.getModel().getEntryEntity("dims_entryentity");
        // 维度不超过10个
        if (dims.size() > 10) {
            this.getView().showErrorNotification(ResManager.loadKDString("报表记录维度最多可选择10个维度，请重新选择。", "ReportSchemeEditPlugin_12", "epm-emr-formplugin"));
            return false;
        }
        // 必须包含 主体、财年、期间三个维度类型的维度
        List<String> dimtypes = dims.stream().map(e->e.getString("dim.dtypeid.number")).collect(Collectors.toList()
        );
        // containsAll needs each of the three type names at least once; for example Entity and
        // Year without Period fails.
        if (!dimtypes.containsAll(MUST_HAVE_DIMTYPES)) {
            this.getView().showErrorNotification(ResManager.loadKDString("报表记录维度必须包含维度类型为主体、财年、期间的维度，请重新选择。", "ReportSchemeEditPlugin_3", "epm-emr-formplugin"));
            return false;
        }
        // 只能有一个主体维度
        if (dimtypes.stream().filter(e->DefaultDimensionEnum.Entity.getNumber().equals(e)).count() > 1L) {
            // Reached when two or more rows have the type number of DefaultDimensionEnum.Entity.
            this.getView().showErrorNotification(ResManager.loadKDString("报表记录维度中包含多个主体维度类型的维度，请重新选择。", "ReportSchemeEditPlugin_13", "epm-emr-formplugin"));
            return false;
        }

        // Template checks in the helper run only after the dimension checks pass.
        boolean result = TemplateSelectHelper.of(this).validateSave();
        if (!result){
            return false;
        }

        // 非新增状态 业务模型、维度发生变化 且 已存在编制记录 或已存在勾稽设置 则不允许修改
        if (!isAddNewStatus()) {
            // For an existing scheme the stored copy is reloaded to compare against the form; a
            // null result skips the checks below.
            DynamicObject objFromDB =
                    BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"),
                            "emr_rptscheme");
            if (objFromDB != null) {
                // 非计划状态下的方案不可修改
                if (!RptSchemeStatusEnum.PLAN.getValue().equals(objFromDB.getString("status"))){
                    // An existing scheme can be saved only while its stored status is plan.
                    this.getView().showErrorNotification(ResManager.loadKDString("仅计划状态的编报方案可修改。", "ReportSchemeListPlugin_1", "epm-emr-formplugin"));
                    return false;
                }
                // 是否更改了业务模型
                Long bizModelId = IDUtils.toLong(this.getModel().getValue("bizmodelid"));
                // Compares the business model or domain id in the form with the stored one.
                boolean bizModelChanged = !bizModelId.equals(objFromDB.getLong("bizmodelid"));
                // 是否更改了报表记录维度
                List<String> reportDimNums = dims.stream().map(e->e.getString("dim.number"))
                        .collect(Collectors.toList());
                List<String> orgin = objFromDB.getDynamicObjectCollection("dims_entryentity")
                        .stream().map(e->e.getString("dim.number"))
                        .collect(Collectors.toList());
                // Dimension lists are compared in order, so reordering also counts as a change;
                // Entity, Year, Period against Year, Entity, Period differs.
                boolean dimsChanged = !reportDimNums.equals(orgin);
                if (bizModelChanged || dimsChanged) {
                    // 是否已填报数据
                    boolean hasRptRecord = QueryServiceHelper.exists("emr_reportentity",
                            new QFilter[]{new QFilter("model", "=",getModelId()),
                                    new QFilter("rptscheme", "=",objFromDB.getLong("id"))});
                    // 是否已存在勾稽设置
                    boolean isReferenced = QueryServiceHelper.exists("emr_artcheck",
                            new QFilter[]{new QFilter("reportscheme", "=", objFromDB.getLong("id"))});
                    // The change is refused once report records exist for this scheme in this
                    // model or an art-check setting refers to it; otherwise it is allowed.
                    if (hasRptRecord || isReferenced) {
                        // When both were changed the message names the business model, and when
                        // both dependencies exist it names the report records.
                        String op = bizModelChanged ? ResManager.loadKDString("修改业务模型","ReportSchemeEditPlugin_15", "epm-emr-formplugin") : ResManager.loadKDString("修改报表记录维度","ReportSchemeEditPlugin_16", "epm-emr-formplugin");
                        String msg = (hasRptRecord ? ResManager.loadKDString("当前编报方案已存在编制记录，不允许%s。","ReportSchemeEditPlugin_17", "epm-emr-formplugin", op) : ResManager.loadKDString("当前编报方案已存在勾稽设置，不允许%s。","ReportSchemeEditPlugin_18", "epm-emr-formplugin", op));
                        this.getView().showErrorNotification(msg);
                        return false;
                    }
                }

            }
        }

        // 所属方案分类不存在
        boolean catalogExist = QueryServiceHelper.exists((String)getFormCustomParam("KEY_REPORTSCHEME_CATALOG_ENTITY"), getCatalogId());
        // The catalog entity name comes from the custom parameter KEY_REPORTSCHEME_CATALOG_ENTITY,
        // and getCatalogId gives 0 when no catalog is chosen.
        if (!catalogExist){
            String msg = ResManager.loadKDString("编报方案分类不存在，请重新选择后再保存。","ReportSchemeListPlugin_31", "epm-emr-formplugin");
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * Id of the selected catalog, or 0 when the field is empty.
     */
    public long getCatalogId() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("reportschemecatalog");
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0;
    }

    /**
     * Returns true, after showing an error, when another scheme in the same model already uses
     * this number; when editing, the scheme's own row is excluded so resaving keeps its number.
     */
    private boolean checkNumberRepeat() {
        QFilter qFilter = new QFilter("model", "=",getModelId())
                .and("number", "=",this.getModel().getValue("number"));
        if (!isAddNewStatus()) {
            qFilter.and("id", "!=",this.getModel().getDataEntity().getLong("id"));
        }
        boolean existSameNumber = QueryServiceHelper.exists("emr_rptscheme", qFilter.toArray());
        if (existSameNumber) {
            this.getView().showErrorNotification(ResManager.loadKDString("同一体系下已存在相同编码的记录。","ReportSchemeEditPlugin_5", "epm-emr-formplugin"));
            return true;
        }
        return false;
    }


    /**
     * 操作后记录日志并刷新工具栏按钮
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After a save whose validation succeeded, logs the saved number and refreshes the
        // toolbar; other operations and failed saves get only the base handling.
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Save  && issuccess) {
            this.writeLog(OperationTypeEnum.SAVE,
                    OperationMsgUtil.getSaveSucTipWithNumber(this.getModel().getValue("number") + ""));
            refreshToolBarItems();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only defers to the base class.
        super.confirmCallBack(messageBoxClosedEvent);
    }


    protected Long getBizModelId() {
        // Holds either a business model id or a business domain id; biztype tells which.
        return IDUtils.toLong(getModel().getValue("bizmodelid"));
    }

    protected String getBizModelType() {
        // Concatenation turns a missing biztype into the text "null", so isBusinessDomain is false
        // when nothing is chosen.
        return getModel().getValue("biztype") + "";
    }

    /**
     * 选择记录维度
     */
    private void showFormSelectDims() {

        // 业务模型id
        Long bizModelId = getBizModelId();
        // 为空时提示需要先选择业务模型
        if (IDUtils.isNull(bizModelId)) {
            // The selectable dimensions come from the business model or domain, so one must be
            // chosen first.
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。","ReportSchemeEditPlugin_8", "epm-emr-formplugin"));
            return;
        }

        ListShowParameter param = new ListShowParameter();
        // Standard list selector over the dimension entity, opened modal in lookup mode with
        // multi-select, and with filter, quick filter and title hidden.
        param.setFormId("bos_listf7");
        param.setBillFormId(getDimensionEntity());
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
        param.setShowTitle(false);
        param.setMultiSelect(true);

        ListFilterParameter listFilter = new ListFilterParameter();
        // 需要过滤的业务域或业务模型中的维度Id
        Set<Long> dimIds = null;
        // 业务模型列表
        Map<Long, BizModelBean> bizModelMap = getModelCache().getBizModelMap();
        // bizmodelid is first looked up as a business model and, when that gives null, as a
        // business domain.
        BizModelBean bizModelBean = bizModelMap.get(bizModelId);
        if (bizModelBean != null) {
            Collection<IBizModelDim> dimCol = bizModelBean.getBizModelDimCollection();
            // 扩展多维/关系模型 只有从已有维度/建模添加的维度可以选择
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                // Relation or extended multidimensional models offer only field dimensions created
                // as BUSINESSDIM, SELECTDIM or ADDDMIN; both model branches exclude From, Route
                // and Process type dimensions.
                dimIds = dimCol.stream()
                        .filter(e->e instanceof BizModelFieldBean
                                && (BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(((BizModelFieldBean) e).getCreateType())
                                || BizModelCreateTypeEnum.SELECTDIM.getValue().equals(((BizModelFieldBean) e).getCreateType())
                                || BizModelCreateTypeEnum.ADDDMIN.getValue().equals(((BizModelFieldBean) e).getCreateType()))
                                && e.getDimType() != DimTypeEnum.From && e.getDimType() != DimTypeEnum.Route && e.getDimType() != DimTypeEnum.Process)
                        .map(e->e.getDimensionId()).collect(Collectors.toSet());

            } else {
                // 排除 From/Route/Process 类型的维度
                dimIds = dimCol.stream()
                        .filter(e->e.getDimType() != DimTypeEnum.From && e.getDimType() != DimTypeEnum.Route && e.getDimType() != DimTypeEnum.Process)
                        .map(e->e.getDimensionId()).collect(Collectors.toSet());
            }
        } else {
            // A domain offers its dimensions from getDimensions(true) minus those of Process type.
            BizModelDomainBean domainBean = getBizModelDomainById(bizModelId);
            if (domainBean != null) {
                dimIds = Sets.newHashSet(domainBean.getDimensions(true));
                domainBean.getDimensionBeans(DimTypeEnum.Process)
                        .stream().map(e->e.getId()).collect(Collectors.toSet()).forEach(dimIds::remove);
            }
        }

        // Only ids in dimIds are listed, sorted by dseq.
        listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", dimIds)));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);
        // 维度记录下已选择的维度
        DynamicObjectCollection col = this.getModel().getEntryEntity("dims_entryentity");
        // Current rows are passed as selected rows so the selector opens with them ticked.
        if (CollectionUtils.isNotEmpty(col)) {
            List<Long> ids = col.stream().map(e->e.getLong("dim_id")).collect(Collectors.toList());
            param.setSelectedRows(ids.toArray());
        }
        param.setCaption(ResManager.loadKDString("维度","ReportSchemeEditPlugin_11","epm-emr-formplugin"));
        // Action id reportdimtext routes the selected rows to resetDimsEntryentity in
        // closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, "reportdimtext"));
        this.getView().showForm(param);

    }

    public boolean isBusinessDomain() {
        // closedCallBack writes "0" when a business domain is chosen and a BizModelTypeEnum value
        // when a model is chosen.
        return "0".equals(getBizModelType());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "reportdimtext":
                // The value is concatenated with an empty string, so only an empty-string value
                // clears the rows here; a null becomes the text "null". Either way the range panel
                // is rebuilt and the template tree and template rows are cleared.
                if (kd.epm.epbs.common.util.StringUtils.isEmpty(newValue + "")) {
                    // 同时清空维度
                    clearDimsEntryEntity();
                    // 清空维度成员
                    clearDimMemsEntryEntity();
                }
                // 更新成员范围区域
                initDimMemRangePanel();
                //清空模版树
                TemplateSelectHelper.of(this).initTemplateTree(null);
                TemplateSelectHelper.of(this).clearTempsEntryEntity();
                break;
            case "bizmodeltext":
                // Any change of business model clears the chosen dimensions, since they depend on
                // it; emptying the text also clears biztype and bizmodelid.
                if (kd.epm.epbs.common.util.StringUtils.isEmpty(newValue + "")) {
                    // 同时清空biztype/bizmodelid
                    this.getModel().setValue("biztype", null);
                    this.getModel().setValue("bizmodelid", null);
                }
                // 清空维度记录
                resetDimsEntryentity(null);
                // 更新成员范围区域
                initDimMemRangePanel();
                //清空模版树
                TemplateSelectHelper.of(this).initTemplateTree(null);
                TemplateSelectHelper.of(this).clearTempsEntryEntity();
                break;
        }
        // Runs for every property, so edits in generated range fields are caught as well.
        memberRangeChanged(e);
        TemplateSelectHelper.of(this).propertyChanged(e);
    }

    /**
     * Acts only when the changed key is a generated range field: marks the form changed and, when
     * the field was emptied, drops its stored selection so saveMemberRanges writes no rows for
     * that dimension. The map is a fresh copy from the page cache, so the change lasts only
     * because it is cached again.
     */
    private void memberRangeChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Map<String, AreaElementInfo> areaElementInfos = this.getAreaElementInfos();
        AreaElementInfo info = areaElementInfos.get(key);
        if (info != null) {
            this.getModel().setDataChanged(true);
            // 清空选择数据
            if (kd.epm.epbs.common.util.StringUtils.isEmpty(e.getChangeSet()[0].getNewValue() + "")) {
                info.put("memberList", null);
                cacheAreaElementInfos(areaElementInfos);
            }
        }
    }

    /**
     * 弹出框返回值处理
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Results come back by action id: reportdimtext with selected rows, bizmodeltext with a
        // list of BizModelF7SelectVO, and any other id is taken as a range field key.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("reportdimtext".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            // 重设维度记录
            resetDimsEntryentity((ListSelectedRowCollection) returnData);
        } else if ("bizmodeltext".equals(actionId) && returnData != null) {
            // Only the first entry is used, matching the single-select opening in
            // showFormSelBizModelList.
            List<BizModelF7SelectVO> vos = (List<BizModelF7SelectVO>) returnData;
            if (CollectionUtils.isNotEmpty(vos)) {
                BizModelF7SelectVO vo = vos.get(0);
                if (IDUtils.isNotNull(vo.getBizModelId())) {
                    // bizmodelid and biztype are set before bizmodeltext, whose branch in
                    // propertyChanged resets the dimensions and rebuilds the panel.
                    this.getModel().setValue("bizmodelid", vo.getBizModelId());
                    BizModelBean bizModelBean = getBizModelById(vo.getBizModelId());
                    // Relation or extended multidimensional models get BizModelTypeEnum.RELATION,
                    // other models MUITL.
                    this.getModel().setValue("biztype",
                            (bizModelBean.isRelationModelOrExtMultiModel() ? BizModelTypeEnum.RELATION : BizModelTypeEnum.MUITL).getValue());
                } else if(IDUtils.isNotNull(vo.getDomainId())){
                    this.getModel().setValue("bizmodelid", vo.getDomainId());
                    // A domain stores its id in the same bizmodelid field and is marked by biztype
                    // "0".
                    this.getModel().setValue("biztype", "0");
                }
                this.getModel().setValue("bizmodeltext", vo.getName());
            } else {
                // An empty selection clears all three fields.
                this.getModel().setValue("bizmodelid", null);
                this.getModel().setValue("biztype", null);
                this.getModel().setValue("bizmodeltext", null);
            }
        } else {
            Map<String, AreaElementInfo> elementInfoMap = getAreaElementInfos();
            AreaElementInfo elementInfo =
                    elementInfoMap.get(actionId);
            if (elementInfo != null) {
                // Only a MultiF7Result is taken; any other return value leaves the field and its
                // cached range unchanged.
                if (returnData instanceof MultiF7Result) {
                    MultiF7Result multiF7Result =
                            (MultiF7Result) returnData;
                    // The field shows the result's toString text, while the full result is kept
                    // Base64-serialized under memberList for saving and for pre-selection next
                    // time.
                    String showText = multiF7Result.toString();
                    setValue(actionId,showText);
                    elementInfo.put("memberList", SerializationUtils.serializeToBase64(multiF7Result));
                    elementInfo.setValue(showText);
                    // The map is a deserialized copy, so the update lasts only once written back
                    // to the page cache.
                    cacheAreaElementInfos(elementInfoMap);
                }
            }
        }
    }


    /**
     * 更新维度文本
     */
    private void updateReportDimText() {
        // Shows the chosen dimension names; with no rows the text is set to null.
        this.getModel().setValue("reportdimtext", getSelectedDimsText());
    }

    /**
     * 更新业务模型文本
     */
    private void updateBizmodelText() {
        this.getModel().setValue("bizmodeltext", getBizmodelText());
    }

    /**
     * 获取业务模型名称
     * @return 名称
     */
    private String getBizmodelText() {
        // Looks the name up as a domain or a model according to biztype; returns null when no id
        // is set or the cache has no match.
        Long bizModelId = getBizModelId();
        if (IDUtils.isNotNull(bizModelId)) {
            if (isBusinessDomain()) {
                BizModelDomainBean domainBean = getBizModelDomainById(bizModelId);
                if (domainBean != null) {
                    return domainBean.getNameString();
                }
            } else {
                BizModelBean bizModelBean = getBizModelById(bizModelId);
                if (bizModelBean != null) {
                    return bizModelBean.getNameString();
                }
            }
        }
        return null;
    }

    private BizModelBean getBizModelById(Long bizModelId) {
        // Both lookups read the model cache from getModelCache; callers check for null to tell
        // models from domains.
        return getModelCache().getBizModelById(bizModelId);
    }

    private BizModelDomainBean getBizModelDomainById(Long bizModelId) {
        return getModelCache().getBizModelDomainById(bizModelId);
    }


    /**
     * Replaces every dimension row with the given selection; null or empty input only clears them.
     * Each row gets a fieldname: maindimmem, year and period for entity, year and period types,
     * and dim1, dim2 and so on for the rest in selection order. For example Entity, Account, Year,
     * Period, Currency give maindimmem, dim1, year, period, dim2. The display text is updated
     * last.
     */
    private void resetDimsEntryentity(ListSelectedRowCollection returnData) {
        // 1 清空维度单据体
        clearDimsEntryEntity();

        // 2 填充维度单据体
        ListSelectedRowCollection selectedRows = returnData;
        if (selectedRows != null && !selectedRows.isEmpty()) {
            this.getModel().beginInit();
            // Values are written at index i rather than rows[i], so the new rows are expected at 0
            // to n-1 after the clear above.
            int[] rows = this.getModel().batchCreateNewEntryRow("dims_entryentity", selectedRows.size());
            int otherDimIndex = 1;
            //遍历所有选择的维度记录
            for (int i = 0; i < rows.length; ++i) {
                Long dimId = IDUtils.toLong(selectedRows.get(i).getPrimaryKeyValue());
                // 确定字段名 主体维度-"maindimmem"、年份维度-"year"、期间维度-"period"、其他维度1-"dim1"、其他维度2-"dim2"…
                // 其他维度中分别从1开始，顺逐累加
                DimTypeBean dimTypeBean = getModelCache().getDimTypeByDimensionId(dimId);
                this.getModel().setValue("dim", dimId, i);
                DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();
                if (DimTypeEnum.Entity == dimTypeEnum) {
                    this.getModel().setValue("fieldname", "maindimmem", i);
                } else if (DimTypeEnum.Year == dimTypeEnum) {
                    this.getModel().setValue("fieldname", "year", i);
                } else if (DimTypeEnum.Period == dimTypeEnum) {
                    this.getModel().setValue("fieldname", "period", i);
                } else {
                    this.getModel().setValue("fieldname", "dim" + otherDimIndex++, i);
                }
            }

            this.getModel().endInit();
        }
        // 更新维度文本
        updateReportDimText();
    }

    protected String getSelectedDimsText() {
        // Names of the chosen dimensions joined by commas in row order, such as
        // Entity,Year,Period; null when there are none.
        DynamicObjectCollection col = this.getModel().getEntryEntity("dims_entryentity");
        if (CollectionUtils.isNotEmpty(col)) {
            StringJoiner sj = new StringJoiner(",");
            col.forEach(e->sj.add(e.getString("dim.name")));
            return sj.toString();
        }
        return null;
    }

    /**
     * Entity listed by showFormSelectDims; being protected, a subclass can return another entity.
     */
    protected String getDimensionEntity(){
        return "emr_dimension";
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 清除这些字段的变更标记
        DynamicObject dataEntity = this.getModel().getDataEntity(false);
        // Clears the business-changed flag of tempshowtype, bizmodelid and biztype on the data
        // entity, so changes to these fields alone are not counted as business changes when the
        // form closes.
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if ("tempshowtype".equals(property.getName())||"bizmodelid".equals(property.getName())||"biztype".equals(property.getName())){
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(),false);
            }
        }

        // 模板树
        TemplateSelectHelper.of(this).beforeClosed(e);
        // 释放锁
        if (isStatus(OperationStatus.EDIT)) {
            // Releases the edit lock on this scheme, keyed by id, entity and "edit"; only a form
            // opened in edit status takes this path.
            MutexServiceHelper.release(this.getModel().getValue("id") + "", "emr_rptscheme", "edit");
        }
    }

    /**
     * 判断操作状态
     * @param status 状态值
     * @return true or false  符合状态返回true,反之,false
     */
    public boolean isStatus(OperationStatus status) {
        return status == this.getView().getFormShowParameter().getStatus();
    }


    // ===================================成员范围区域  start=========================================================================
    private void initDimMemRangePanel()
    {
        // Rebuilds the range panel from the current dimension rows: a new page with one text field
        // per dimension, infos cached, stale range rows pruned, the page stored and pushed to the
        // view, then each field filled with its cached value. Value mode adds no click listeners;
        // those come from registerListener, which reads the stored page.
        Page page = new Page();
        Map<String, AreaElementInfo> infoMap = initReportAreaDimInfos();
        this.fillElementToArea(page, DIMMEMSRANGEPANEL, infoMap.values());
        // Caching must come before initAreaValueOrListener, which reads the infos back from the
        // page cache.
        this.cacheAreaElementInfos(infoMap);
        // 同时重设entryentity
        resetDimMemsEntryEntity(infoMap);
        setPage(this.getView(), page, true);
        page.updatePage(this.getView());
        this.initAreaValueOrListener(getPage(this.getView()), false);
    }

    private void fillElementToArea(Page page, String sign, Collection<AreaElementInfo> infoList) {
        // The area is added even with no elements, so a panel whose dimensions were all removed
        // ends up empty.
        Area area = new Area(sign);
        if (CollectionUtils.isNotEmpty(infoList)) {
            infoList.forEach(e->{
                area.addElement(fillValueElement(e));
            });
        }
        page.addArea(area);
    }


    private Element fillValueElement(AreaElementInfo info) {
        String name = info.getName();
        String elementSign = info.getSign();
        String entityNumber = info.getEntity();
        Element element = new TextEditElement(name, elementSign, entityNumber);
        // Every generated field is set with dbIgnore; what is saved for it is the rows
        // saveMemberRanges writes into dimmems_entryentity.
        element.setDbIgnore(true);
        element.setCustomStyle(fieldAp -> {
            FieldAp newfilap = (FieldAp) fieldAp;
            newfilap.setQuickAddNew(false);
            newfilap.setFireUpdEvt(true);

            //设置字段显示的对齐方式
            newfilap.setFieldTextAlign("center");
            //设置字段内容文本的对齐方式
            newfilap.setTextAlign("left");
            //设置字段整体高度
            newfilap.setHeight(new LocaleString("40px"));
            //设置字段的字体大小
            newfilap.setFontSize(14);
            //自定义样式
            Style style = new Style();
            //外边距
            Margin margin = new Margin();
            //内边距
            Padding padding = new Padding();

            //隐藏label,设置label的长度
            newfilap.setLabelWidth(new LocaleString(""));
            //内边距上边距
            padding.setTop("14px");
            //外边距上边距
            margin.setTop("1px");
            //外边距下边距
            margin.setBottom("10px");
            newfilap.setLabelDirection("");
            //内边距右边距
            padding.setRight("14px");
            //外边距右边距
            margin.setRight("1px");
            style.setMargin(margin);
            style.setPadding(padding);

            newfilap.setStyle(style);
        });
        return element;
    }

    private Map<String, AreaElementInfo> initReportAreaDimInfos(){
        // Insertion order follows dims_entryentity, so the fields appear in the same order as the
        // chosen dimensions.
        Map<String, AreaElementInfo> infoMap = new LinkedHashMap<>(16);
        DynamicObjectCollection dimsCol = this.getModel().getEntryEntity("dims_entryentity");
        // Ranges already saved, keyed by dimension id; a dimension without rows gets a null value
        // and a null memberList.
        Map<Long, MultiF7Result> dimMemRanges = loadDimMemRanges();
        for (DynamicObject obj : dimsCol) {
            DimTypeBean dimTypeBean = getModelCache().getDimTypeByDimensionId(obj.getLong("dim.id"));
            AreaElementInfo info = new AreaElementInfo(obj.getString("dim.name"),
                    obj.getString("dim.number"),
                    dimTypeBean.getMemberTreemodel(),
                    "dimmemsrangepanel",
                    false,
                    false);
            MultiF7Result f7Result = dimMemRanges.get(obj.getLong("dim.id"));
            info.setValue(f7Result);
            // memberList uses the same Base64 form that closedCallBack stores, so showFormDimF7
            // and saveMemberRanges read both alike.
            info.put("memberList", f7Result == null ? null : SerializationUtils.serializeToBase64(f7Result));
            infoMap.put(info.getSign(), info);
        }
        return infoMap;
    }

    private void clearDimsEntryEntity() {
        this.getModel().deleteEntryData("dims_entryentity");
    }

    private void clearDimMemsEntryEntity() {
        this.getModel().deleteEntryData("dimmems_entryentity");
    }

    /**
     * 重设dimmems_entryentity
     * @param infoMap 当前成员范围区域没有的维度则删除
     */
    private void resetDimMemsEntryEntity(Map<String, AreaElementInfo> infoMap) {
        // Deletes range rows whose dimension number is not among the panel's dimensions; a null
        // map deletes nothing. For rows Entity, Account, Entity with Account removed, only index 1
        // goes. Indexes are gathered first and deleted in one call, so no deletion shifts a later
        // index.
        if (infoMap != null) {
            Set<String> dimNumbers = infoMap.values().stream().map(e->e.getNumber()).collect(Collectors.toSet());
            List<Integer> toDeleteIndex = new ArrayList<>(16);
            DynamicObjectCollection col = this.getModel().getEntryEntity("dimmems_entryentity");
            for (int i = 0; i < col.size(); i++) {
                if (!dimNumbers.contains(col.get(i).getString("memberdim.number"))) {
                    toDeleteIndex.add(i);
                }
            }
            this.getModel().deleteEntryRows("dimmems_entryentity", toDeleteIndex.stream().mapToInt(x->x).toArray());
        }
    }

    /**
     * dimmems转换成infos
     * @return info
     */
    private Map<Long, MultiF7Result> loadDimMemRanges() {
        // dimmems_entryentity
        // 范围（dimmems_entryentity）
        // -维度
        // -视图
        // -规则
        // -类型（member/property ）
        // -单选成员
        // -属性
        DynamicObjectCollection col = this.getModel().getEntryEntity("dimmems_entryentity");
        // Groups saved range rows by dimension id, giving exchangeMultiF7Result one row list per
        // dimension.
        Map<Long, List<DynamicObject>> dimMemRanges = col.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("memberdim.id")));
        return exchangeMultiF7Result(dimMemRanges);
    }

    /**
     * Turns each dimension's saved rows into a MultiF7Result by resolving ids through the member
     * and property caches; rows that resolve to nothing are left out, so a dimension can map to an
     * empty list. An empty input gives an empty map.
     */
    private Map<Long, MultiF7Result> exchangeMultiF7Result(Map<Long, List<DynamicObject>> dimMemRanges){
        Map<Long, MultiF7Result> map = new HashMap<>(16);
        if (MapUtils.isNotEmpty(dimMemRanges)) {
            for (Map.Entry<Long, List<DynamicObject>> entry : dimMemRanges.entrySet()) {
                Long dimId = entry.getKey();
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    EpbsMemberCache memberCache = EmrMemberCacheHelper.get(getModelId(), dimId);
                    EpbsPropCache propCache = EpbsPropCacheHelper.get(getModelId(), dimId);
                    MultiF7Result f7Result = new MultiF7Result(null);
                    // 构建selectedMembers
                    List<EpbsSelectedMember> memberList = new ArrayList<>(16);
                    for (DynamicObject obj : entry.getValue()) {
                        EpbsSelectedMember selectedMember = new EpbsSelectedMember();
                        selectedMember.setDimId(dimId);
                        // range must hold an integer string, since Integer.parseInt throws
                        // otherwise.
                        selectedMember.setScope(Integer.parseInt(obj.getString("range")));
                        selectedMember.setViewId(obj.getLong("view"));
                        Long id = obj.getLong("member");
                        Long propId = obj.getLong("property");

                        // Type "2" rows need a property id found in the property cache; such a row
                        // is added even when its stored value id no longer resolves, and then
                        // carries only the property.
                        if ("2".equals(obj.getString("type"))) {
                            if (IDUtils.isNotNull(propId)) {
                                PropBean prop = propCache.getProp(propId);
                                if (prop != null) {
                                    selectedMember.setType("2");
                                    selectedMember.setPropId(prop.getId());
                                    selectedMember.setPropType(prop.getPropType().getValue());
                                    // With a filter condition the id, number and name come from
                                    // the property itself rather than from a property value.
                                    if(kd.epm.epbs.common.util.StringUtils.isNotEmpty(obj.getString("filtercondition"))){
                                        selectedMember.setFilterCondition(obj.getString("filtercondition"));
                                        selectedMember.setId(prop.getId());
                                        selectedMember.setNumber(prop.getNumber());
                                        selectedMember.setName(prop.getNameString());
                                    }else{
                                        if(IDUtils.isNotNull(id)){
                                            IPropValue propValue = prop.getPropValue(id);
                                            if (propValue != null) {
                                                selectedMember.setId(propValue.getId());
                                                selectedMember.setNumber(propValue.getNumber());
                                                selectedMember.setName(propValue.getNameString());
                                            }
                                        }
                                    }
                                    memberList.add(selectedMember);
                                }
                            }
                        } else {
                            // Any type other than "2" is read as a plain member and kept only when
                            // the member cache still has it.
                            MemberBean m = memberCache.getMember(id);
                            if (m != null) {
                                selectedMember.setType("1");
                                selectedMember.setId(m.getId());
                                selectedMember.setNumber(m.getNumber());
                                selectedMember.setName(m.getNameString());
                                memberList.add(selectedMember);
                            }
                        }
                    }
                    f7Result.setSelectedMemberList(memberList);
                    map.put(dimId, f7Result);
                }
            }
        }
        return map;
    }

    /**
     * Works in two modes over the generated fields of page: with isListener true it only gathers
     * every field key and adds click listeners; with false it writes each field's cached value, or
     * null, into the model between beginInit and endInit and refreshes the panel. A null page does
     * nothing, and fields without cached info are left untouched.
     */
    protected void initAreaValueOrListener(Page page,boolean isListener) {
        if (page == null) {
            return;
        }
        if (!isListener) {
            this.getModel().beginInit();
        }
        Map<String, AreaElementInfo> areaDimInfoMap = this.getAreaElementInfos();
        List<String> elementListenerList = new ArrayList<>(16);
        (page.getAreaList()).forEach((a) -> {
            (a.getElementListList()).forEach((e) -> {
                if (isListener) {
                    elementListenerList.add(e.getSign());
                } else {
                    AreaElementInfo areaDimInfo = areaDimInfoMap.get(e.getSign());
                    if (areaDimInfo != null) {
                        if (areaDimInfo.getValue() != null) {
                            setValue(e.getSign(), areaDimInfo.getValue());
                        } else {
                            setValue(e.getSign(), null);
                        }
                    }
                }
            });
        });
        if (!isListener) {
            this.getModel().endInit();
            this.getView().updateView(DIMMEMSRANGEPANEL);
        }
        if (!elementListenerList.isEmpty()) {
            // Only listener mode fills this list, so value mode never adds listeners.
            this.addClickListeners((String[])elementListenerList.stream().toArray(String[]::new));
        }
    }


    public void cacheAreaElementInfos(Map<String, AreaElementInfo> map){
          // The whole map is stored serialized under ReportListDimInfo; every read returns a new
          // copy, so a changed map must be written back here to last.
          getPageCache().put("ReportListDimInfo", toByteSerialized(map));
    }

    protected Map<String, AreaElementInfo> getAreaElementInfos(){
        // Without a cached entry an empty map is returned, so lookups by key give null instead of
        // failing.
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(getPageCache().get("ReportListDimInfo"))) {
            return (Map<String, AreaElementInfo>)
                    deSerializedBytes(getPageCache().get("ReportListDimInfo"));
        }
        return new HashMap<>(16);
    }

    private AreaElementInfo getAreaElementInfo(String sign) {
        // Null when sign is not a generated range field; the whole cached map is deserialized for
        // this one lookup.
        return getAreaElementInfos().get(sign);
    }
    // ===================================成员范围区域 end=========================================================================
}
