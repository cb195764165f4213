/*
 * Drives a list page of link-mapping configurations (emr_linkmappingentity), scoped by a chosen
 * system (model), a consolidation business model, an optional scenario and entity, and a template
 * node picked in the left tree. Changing the model or business model drops the cached active node,
 * rebuilds the tree through refreshLeftTree, then reloads the bill list, whose query filter comes
 * from getBillListFilter on each load. The page-cache entry templateActiveId is the shared state:
 * refreshLeftTree falls back to the root id when it is empty or stale, tree clicks overwrite it
 * and save it to user memory, and checkSelectParam and getSelectedTemplateIds read it. Toolbar
 * buttons copy, enable, disable, delete or create configurations, and closedCallBack routes
 * results from the F7 pickers and child forms back by action id.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.member.f7.NewF7FuzzySearchListener;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * @description: 附联动
 */
public class EmrLinkMappingListPlugin extends AbstractEmrBaseListPlugin {
    private final static Log log = LogFactory.getLog(EmrLinkMappingListPlugin.class);

    /**
     * Page-cache and user-memory key for the id of the selected left-tree node; the id is stored
     * as a string and may be a catalog node, a template leaf or the root.
     */
    public static final String TEMPLATE_ACTIVE_ID = "templateActiveId";

    public static final String MODEL = "model";

    public static final String BIZMODEL = "bizmodel";

    public static final String SCENARIO = "scenario";

    public static final String ENTITY = "entity";
    /**
     * 左树
     */
    public static final String TREEVIEWAP_TEMPLATE = "treeviewap_template";

    /**
     * 个人记忆中列表页数据的键
     */
    public static final String LINKMAPPINGLIST_PAGE = "linkMappingListPage";

    /**
     * Binds this plugin's setFilter and hyperLinkClick to the bill list, so each list query
     * carries getBillListFilter and clicks on the number column open the editor.
     */
    @Override
    public void initialize() {
        super.initialize();
        ((BillList)this.getControl("billlistap")).addSetFilterListener(this::setFilter);
        ((BillList)this.getControl("billlistap")).addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * 个人记忆
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        // Adds the business model and the page-level JSON key to the remembered fields, so both
        // the business model and the tree node that setUserMemory saves under linkMappingListPage
        // can be restored when the page reopens.
        final UserMemoryBean memoryBean = super.initUserMemoryBean();
        memoryBean.getProp().setF7Fields(Arrays.asList(BIZMODEL, LINKMAPPINGLIST_PAGE));
        return memoryBean;
    }

    /**
     * 个人记忆
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean userMemoryBean) {
        // Runs when a remembered value is restored; only the business model key triggers work, and
        // any failure is logged and shown as a tip so that page load still completes.
        try {
            if (BIZMODEL.equals(node.getControlKey())) {
                // Repaints the business model field so the restored value is on screen before the
                // checks below read it.
                getView().updateView(BIZMODEL);
                Long bizModelId= IDUtils.toLong(value);
                if (IDUtils.isNotNull(bizModelId)) {
                    // The remembered id may not have been accepted into the field, so the field
                    // itself is checked before dimension visibility and the tree come to depend on
                    // it.
                    if (getModel().getValue(BIZMODEL) != null) {
                        setDimF7Visible(bizModelId);
                        JSONObject srcJson = userMemoryBean.getSrcJson(LINKMAPPINGLIST_PAGE);
                        if (srcJson != null) {
                            // Restores the remembered tree node before refreshLeftTree, which
                            // keeps it only if that node still exists in the rebuilt tree; the
                            // list reloads after the tree so getSelectedTemplateIds reads the
                            // freshly cached tree.
                            getPageCache().put(TEMPLATE_ACTIVE_ID, srcJson.getString(TEMPLATE_ACTIVE_ID));
                            refreshLeftTree();
                            refreshBillList();
                        }
                    }
                }
            }
        }catch (Throwable throwable){
            log.error(throwable);

            getView().showTipNotification(String.format(ResManager.loadKDString("数据异常，请刷新页面,异常信息为%s。", "EmrLinkMappingListPlugin_1", "epm-emr-formplugin", new Object[0]), AdjustCommonServiceHelper.toString(throwable)));

        }
    }

    /**
     * Builds the tree and list for whatever model and business model the form opens with; with no
     * business model the tree stays empty and the list filter matches no rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshLeftTree();
        refreshBillList();
    }


    /**
     * Returning true lets the remembered value be written. Model changes always pass; a business
     * model passes only when IDUtils finds its id non-null, and in that case it is also registered
     * through putLinkValue; other keys defer to the base class.
     */
    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean userMemoryBean) {

        if (MODEL.equals(node.getControlKey())) {
            return true;
        } else if (BIZMODEL.equals(node.getControlKey())) {

            if (IDUtils.isNotNull(IDUtils.toLong(value))) {
                userMemoryBean.putLinkValue(BIZMODEL, IDUtils.toLong(value));
                return true;
            }
            return false;
        } else {
            return super.beforeChangeUserMemoryKey(node, value, userMemoryBean);
        }
    }

    /**
     * Registers toolbar clicks, F7 hooks for the business model, scenario and entity fields, and
     * the click handler of the left template tree.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addItemClickListeners("toolbarap"); //注册toolbar上的点击事件
        addF7SelectListener(this, BIZMODEL, SCENARIO, ENTITY);
        TreeView entityTreeView = this.getControl(TREEVIEWAP_TEMPLATE);
        entityTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // A clicked node becomes the active node: stored as a string in the page cache for
                // filtering, merged into the page JSON in user memory so it is restored next time,
                // and then the list reloads with the new filter.
                Object nodeId = evt.getNodeId();
                getPageCache().put(TEMPLATE_ACTIVE_ID, nodeId + "");
                setUserMemory(MapInitHelper.ofMap(TEMPLATE_ACTIVE_ID, nodeId + ""));
                refreshBillList();
            }
        });
    }



    /**
     * Routes F7 opening per field. The business model needs a model first; scenario and entity
     * need model, business model and an active tree node (checked by checkSelectParam with
     * messages) before the member F7 is set up.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if (Objects.equals(MODEL, name)) {
            // 体系F7不做额外处理
        } else if (Objects.equals(BIZMODEL, name)) {
            // getModelId returning 0 means no system is chosen, so the pick is cancelled with an
            // error.
            if (getModelId() == 0L) {
                getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrLinkMappingListPlugin_2", "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                // 只能选择合并抵消业务模型
                if("click".equals(event.getSourceMethod())) {
                    // A click opens the custom business-model picker and cancels the platform F7,
                    // so only one dialog appears.
                    this.showFormSelBizModelList();
                    event.setCancel(true);
                } else {
                    // Typed input keeps the platform F7 but narrows it with the same rules as
                    // showFormSelBizModelList: same model, enable not equal to "2", the
                    // multi-and-not-extension model filter and a consolidation business domain.
                    QFilter cusFilter = new QFilter("model", "=", getModelId()).and("enable", "!=", "2")
                            .and(BizModelTypeEnum.getMultiAndNotExtModelQf())
                            .and("businessdomainid.isconsolidation", "=", "1");
                    event.addCustomQFilter(cusFilter);
                }
            }
        }  else if (Objects.equals(SCENARIO, name) || Objects.equals(ENTITY, name)) {
            if (!this.checkSelectParam(true)) {
                event.setCancel(true);
            } else {
                this.showMemberF7(event, name);
            }
        }
    }
    /**
     * Builds one single-select member F7 parameter for the scenario or entity field, then either
     * opens it (click) or attaches it as a fuzzy-search listener (typing). A dialog result comes
     * back through closedCallBack with the field key as action id and is written by dealF7Value.
     */
    private void showMemberF7(BeforeF7SelectEvent event, String key) {
        AdjustBizModelBean adjustBizModelBean = AdjustMainDimProvider.getBizModelBean(getModelId(), getBizModelId());
        BizModelDomainBean domainBean = adjustBizModelBean.getDomainBean();
        Long dimId;
        MemberF7Parameter f7Param;
        if(Objects.equals(key, ENTITY)){
            // Entities may come from any subject dimension that the business domain marks as
            // consolidation; if there is none, a business exception stops the pick.
            Set<Long> dimIds = adjustBizModelBean.getSubjectDimBeanMap().keySet().stream().filter(domainBean::isConsolidationDim).collect(Collectors.toSet());
            if(dimIds.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("业务模型中没有开启合并特性的主体维度。", "EmrLinkMappingListPlugin_3", "epm-emr-formplugin", new Object[0]));
            }
            // The F7 is anchored on whichever dimension id the set iterator returns first, while
            // the dimension filter below lets the user switch among all of them; selection is kept
            // when the view changes so a pick survives switching.
            f7Param = new EmrMemberF7Parameter(getModelId(), (Long)dimIds.iterator().next());
            f7Param.setModelId(getModelId());
            f7Param.setDomainId(domainBean.getId());
            f7Param.setDimensionQfilter((new QFilter("id", "in", dimIds)).toSerializedString());
            f7Param.setClearSelectWhenChangeView(false);
            // Views of every consolidation subject dimension are pooled into one list, so the F7
            // can offer each dimension's views.
            List<Long> allViewIds = new ArrayList(16);
            dimIds.forEach((dId) -> {
                if (domainBean.isConsolidationDim(dId)) {
                    allViewIds.addAll(domainBean.getDimViewIds(dId));
                }

            });
            f7Param.setViewFilterList(allViewIds);
        }else{
            // Scenario uses the business model's main scenario dimension and only the views the
            // domain registers for it, or an empty list when it has none.
            dimId = ((DimensionBean)adjustBizModelBean.getMainDimType2IdMap().get(DimTypeEnum.Scenario)).getId();
            f7Param = new EmrMemberF7Parameter(getModelId(), dimId);
            f7Param.setViewFilterList((List)domainBean.getDimViewMap().getOrDefault(dimId, new ArrayList(1)));

        }

        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        // Scenario picks are limited to leaf members, while entity picks may be at any level.
        f7Param.setOnlySelLeaf(!Objects.equals(key, ENTITY));
        f7Param.setMultiSelect(false);
        if(getModel().getValue(BIZMODEL)!=null){
            f7Param.setBizModelId(getBizModelId());
        }
        // Preselects the member already held in the field's _id property, for example scenario_id
        // for the scenario field.
        f7Param.setSelectId(LongUtil.toLong(getModel().getValue(key + "_id")));

        // Click opens the dialog and cancels the platform F7, using the field key as callback id;
        // any other source method attaches a fuzzy-search listener built from the same parameters
        // to the edit control.
        if("click".equals(event.getSourceMethod())){
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
            event.setCancel(true);
        }else {
            NewF7FuzzySearchListener instance = NewF7FuzzySearchListener.getInstance(f7Param);
            BasedataEdit bs = (BasedataEdit) event.getSource();
            bs.addBasedataFuzzySearchListener(instance);
        }



    }
    /**
     * Each branch acts only when the change set is non-empty. Order matters: templateActiveId is
     * cleared before refreshLeftTree so the tree falls back to its root, and the tree is rebuilt
     * before the list so the filter reads the new tree cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            if (Objects.equals(MODEL, name)) {
                // A business model belongs to one model, so it is emptied and the remembered node
                // dropped before rebuilding.
                getModel().setValue(BIZMODEL, null);
                getPageCache().remove(TEMPLATE_ACTIVE_ID);
                refreshLeftTree();
                refreshBillList();
            } else if (Objects.equals(BIZMODEL, name)) {
                //切换业务模型重置左树默认选项
                getPageCache().remove(TEMPLATE_ACTIVE_ID);
                //控制维度F7是否可见
                setDimF7Visible(getBizModelId());
                refreshLeftTree();
                refreshBillList();
            }else if(Objects.equals("showtemplatetype",name)){
                // A display-mode change only alters how nodes are labelled, so the list is left as
                // it is.
                refreshLeftTree();
            }else if (Objects.equals(SCENARIO, name) || Objects.equals(ENTITY, name)) {
                // Scenario and entity act only inside getBillListFilter, so the tree is kept and
                // only the list reloads.
                refreshBillList();
            }

        }
        super.propertyChanged(e);
    }

    /**
     * 刷新左树
     */
    protected void refreshLeftTree() {
        // Rebuilds the template tree: clears it, stops with an empty tree when no business model
        // is set, otherwise limits it to templates quoted by the business model and the catalogs
        // on their paths, then settles the active node and caches the tree for
        // getSelectedTemplateIds.
        TreeView treeView = this.getControl(TREEVIEWAP_TEMPLATE);
        treeView.deleteAllNodes();
        // A missing cache entry becomes an empty string, which below makes the root the active
        // node.
        String selectNodeId = getPageCache().get(TEMPLATE_ACTIVE_ID) == null ? "" : getPageCache().get(TEMPLATE_ACTIVE_ID);
        Long bizModelId = getBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            return;
        }
        Set<Long> templateIds = IDUtils.isNotNull(bizModelId) ? getTemplateIdsByBizModel(bizModelId) : new HashSet<>(16);
        // Catalogs are matched by number against every segment of each template's catalog long
        // number plus "root", so ancestor catalogs stay visible; for example a template in catalog
        // A.B keeps catalogs A and B in the tree.
        QFilter qFilter = (new QFilter("model", "=", this.getModelId())).and("number", "in", getTemplateCatalogNumbers(templateIds));
        TplTreeF7Context tplTreeContext = new TplTreeF7Context("emr_templatecatalog");
        tplTreeContext.setOrderby("sequence");
        tplTreeContext.setTplEntityNumber("emr_templateentity");
        tplTreeContext.setqFilters(qFilter.toArray());
        // Template leaves are filtered separately by id, so only quoted templates appear under
        // those catalogs.
        tplTreeContext.setQBillFilters((new QFilter("model", "=", this.getModelId())).and("id", "in", templateIds));
        tplTreeContext.addTreeBooleanProp(false, new TreePropEnum[]{TreePropEnum.TREEVIEW_Multi});
        //显示方式
        ShowTypeEnum showTypeEnum = this.getShowTypeEnum();
        tplTreeContext.setShowTypeEnum(showTypeEnum);
        // Builds the tree with MANAGE data permission, passing the remembered node id as the node
        // to select.
        AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(treeView, Long.valueOf(this.getModelId()), selectNodeId, "emr_templatecatalog", "emr_templateentity", false, DataPermTypeEnum.MANAGE, tplTreeContext, EmrCatalogTypeEnum.TEMPLATECATALOG.getName());
        // If the remembered node is absent from the rebuilt tree, or nothing was remembered, the
        // root id becomes the active node in the page cache.
        if (StringUtils.isNotBlank(selectNodeId)) {
            TreeNode treeNode = treeBuilder.getRoot().getTreeNode(selectNodeId);
            if (treeNode == null) {
                this.getPageCache().put("templateActiveId", treeBuilder.getRoot().getId());
            }
        } else {
            this.getPageCache().put("templateActiveId", treeBuilder.getRoot().getId());
        }
        // Caches the built tree in the page cache so later requests can resolve leaf templates
        // without building it again.
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "treeviewap_template", treeBuilder.getRoot());

    }

    /**
     * Collects ids of templates that have a member quote of type BIZMODEL or FIELD against this
     * business model in emr_tplmemberquote; duplicate template ids collapse in the set, and no
     * quotes give an empty set.
     */
    private Set<Long> getTemplateIdsByBizModel(Long bizModelId) {
        if (IDUtils.isNotNull(bizModelId)) {
            List<TemplateMemberQuote> quotes = TemplateMemberQuoteServiceImpl.getInstance().queryTemplateMemberQuoteByBizModel("emr_tplmemberquote", Lists.newArrayList(bizModelId), Lists.newArrayList(QuoteTypeEnum.BIZMODEL.getValue(), QuoteTypeEnum.FIELD.getValue()));
            if (CollectionUtils.isNotEmpty(quotes)) {
                return quotes.stream().map(TemplateMemberQuote::getTemplateId).collect(Collectors.toSet());
            }
        }
        return new HashSet<>(16);
    }

    /**
     * Returns catalog number segments for the given templates; with no matching templates the
     * result is just {"root"}.
     */
    private Set<String> getTemplateCatalogNumbers(Collection<Long> templateIds) {
        Set<String> catalogNums = new HashSet(16);
        catalogNums.add("root");
        DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.longnumber", new QFilter[]{new QFilter("id", "in", templateIds)});
        for (DynamicObject object : col) {
            // Splitting on a literal dot turns a long number such as A.B.C into A, B and C.
            catalogNums.addAll(Arrays.asList(object.getString("templatecatalog.longnumber").split("\\.")));
        }
        return catalogNums;
    }

    /**
     * Defaults to number-and-name labels when showtemplatetype is empty; otherwise maps its string
     * value through ShowTypeEnum.
     */
    private ShowTypeEnum getShowTypeEnum() {
        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
        Object showType = this.getModel().getValue("showtemplatetype");
        if (showType != null) {
            showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
        }

        return showTypeEnum;
    }

    /**
     * 刷新列表
     */
    protected void refreshBillList() {
        // Clearing the selection before the refresh stops toolbar actions from acting on rows that
        // the new filter may drop.
        final BillList billList = (BillList) (Object) getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Adds getBillListFilter to each list query and sorts rows by number.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getBillListFilter());
        e.setOrderBy("number");
    }

    /**
     * Enable and disable share one handler, which derives the target status from the item key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_refresh":
                doRefresh();
                break;
            case "btn_addnew":
                openNewLinkMappingConfigPage();
                break;
            case "btn_delete":
                deleteLingkMappingConfig();
                break;
            case "btn_enable":
            case "btn_disable":
                updateLinkMappingConfigStatus(itemKey);
                break;
            case "btn_copy":
                doCopyLinkMappingConfig();
                break;
            default:
                break;
        }
    }

    /**
     * The tree is rebuilt unconditionally; the list reloads only when model, business model and an
     * active node are set, otherwise an error names the first missing choice.
     */
    private void doRefresh() {
        refreshLeftTree();
        if (checkSelectParam(true)) {
            refreshBillList();
        }
    }

    /**
     * Shows the scenario field only if the business model has a main scenario dimension; an id of
     * 0 leaves visibility unchanged.
     */
    private void setDimF7Visible(long bizModelId) {
        if (bizModelId != 0L) {
            DimensionBean scenarioBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), bizModelId, DimTypeEnum.Scenario);
            this.getView().setVisible(Boolean.valueOf(scenarioBean != null), new String[]{SCENARIO});
        }
    }

    /**
     * Mirrors setDimF7Visible for the scenariotext list column: with both model and business model
     * set, its visibility flag becomes 0 when there is no scenario dimension and 63 otherwise;
     * without them the column keeps its defined setting.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (this.getModelId() != 0L && this.getBizModelId() != 0L) {
            DimensionBean scenarioBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(), DimTypeEnum.Scenario);
            args.getListColumns().stream().filter((e) -> {
                return "scenariotext".equals(e.getListFieldKey());
            }).findFirst().ifPresent((e) -> {
                int visible;
                if (scenarioBean == null) {
                    visible = 0;
                } else {
                    visible = 63;
                }

                e.setVisible(visible);
            });
        }
    }

    /**
     * Clones each selected configuration once every selected id is confirmed still to exist (found
     * key count equals selected count). Clones get a new global id, the number suffixed with
     * MMddHHmmss of the current time, the name with a copy suffix, and the current user and time
     * as modifier; for example number LM01 becomes LM01_ followed by ten digits of month, day,
     * hour, minute and second.
     */
    private void doCopyLinkMappingConfig() {
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrLinkMappingListPlugin_4", "epm-emr-formplugin", new Object[0]));
        } else {
            Set<Object> selectIds = (Set) billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (QueryServiceHelper.queryPrimaryKeys("emr_linkmappingentity", (new QFilter("id", "in", selectIds)).toArray(), (String) null, -1).size() != selectIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据已被删除，请刷新后重试。", "EmrLinkMappingListPlugin_5", "epm-emr-formplugin", new Object[0]));
            } else {
                List<DynamicObject> copyData = new ArrayList(16);
                long currUserId = RequestContext.get().getCurrUserId();
                Date now = TimeServiceHelper.now();
                String subFix = DateTimeUtils.format(now, "MMddHHmmss");
                Arrays.stream(BusinessDataServiceHelper.load(selectIds.toArray(), BusinessDataServiceHelper.newDynamicObject("emr_linkmappingentity").getDynamicObjectType())).forEach((sourDyn) -> {
                    // OrmUtils.clone copies the loaded object, and a fresh global id is then set
                    // so saving creates a new record instead of overwriting the source.
                    DynamicObject cloneObj = (DynamicObject) OrmUtils.clone(sourDyn, true, true);
                    cloneObj.set("id", GlobalIdUtil.genGlobalLongId());
                    String newNumber = String.format("%s_%s", sourDyn.getString("number"), subFix);
                    // A number longer than 50 characters is replaced with a generated string id
                    // rather than truncated; the name below follows the same rule.
                    if (newNumber.length() > 50) {
                        newNumber = GlobalIdUtil.genStringId();
                    }

                    cloneObj.set("number", newNumber);
                    String newName = ResManager.loadKDString("%s(复制)", "EmrLinkMappingListPlugin_6", "epm-emr-formplugin", new Object[]{sourDyn.getString("name")});
                    if (newName.length() > 50) {
                        newName = GlobalIdUtil.genStringId();
                    }

                    cloneObj.set("name", newName);
                    cloneObj.set("modifier", currUserId);
                    cloneObj.set("modifytime", now);
                    copyData.add(cloneObj);
                });
                // All clones are saved in one call; apart from id, number, name, modifier and
                // modifytime, every field, status included, keeps the source value.
                SaveServiceHelper.save((DynamicObject[]) copyData.toArray(new DynamicObject[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "EmrLinkMappingListPlugin_7", "epm-emr-formplugin", new Object[0]));
                this.refreshBillList();
            }
        }
    }

    /**
     * Loads only selected rows currently in the opposite status, so rows already in the target
     * status are skipped; for example enabling three rows of which one is already enabled updates
     * two. When none qualify, a tip says nothing needs changing.
     */
    private void updateLinkMappingConfigStatus(String itemKey) {
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrLinkMappingListPlugin_4", "epm-emr-formplugin", new Object[0]));
        } else {
            Set<Object> selectIds = (Set) billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (QueryServiceHelper.queryPrimaryKeys("emr_linkmappingentity", (new QFilter("id", "in", selectIds)).toArray(), (String) null, -1).size() != selectIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据已被删除，请刷新后重试。", "EmrLinkMappingListPlugin_5", "epm-emr-formplugin", new Object[0]));
            } else {
                // The status being set and the status required to qualify are always opposites,
                // chosen from the same item key.
                StatusEnum statusEnum = "btn_enable".equals(itemKey) ? StatusEnum.ENABLE : StatusEnum.DISABLE;
                StatusEnum oldStatusEnum = !"btn_enable".equals(itemKey) ? StatusEnum.ENABLE : StatusEnum.DISABLE;
                List<DynamicObject> updateData = new ArrayList(16);
                Arrays.stream(BusinessDataServiceHelper.load("emr_linkmappingentity", "id,status,modifier,modifytime", (new QFilter("id", "in", selectIds)).and("status", "=", oldStatusEnum.getCode()).toArray())).forEach((dyn) -> {
                    dyn.set("status", statusEnum.getCode());
                    dyn.set("modifier", RequestContext.get().getCurrUserId());
                    dyn.set("modifytime", TimeServiceHelper.now());
                    updateData.add(dyn);
                });
                if (updateData.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据已%1$s，无需再%2$s。", "EmrLinkMappingListPlugin_8", "epm-emr-formplugin", new Object[0]), statusEnum.getDesc(), statusEnum.getDesc()));
                } else {
                    SaveServiceHelper.save((DynamicObject[]) updateData.toArray(new DynamicObject[0]));
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "EmrLinkMappingListPlugin_9", "epm-emr-formplugin", new Object[0]), statusEnum.getDesc()));
                    // Clears cached configurations for exactly the updated ids, not for the
                    // skipped rows.
                    AdjustLinkMappingHelper.clearLinkMappingConfigCache((Set) updateData.stream().map((e) -> {
                        return e.getLong("id");
                    }).collect(Collectors.toSet()));
                    this.refreshBillList();
                }
            }
        }
    }

    /**
     * Deletion needs a non-empty selection with no enabled row in it; only then is a confirmation
     * shown, and the delete itself runs in confirmCallBack under callback id deleteData.
     */
    private void deleteLingkMappingConfig() {
        Set<Object> selectIds = (Set) ((BillList) this.getView().getControl("billlistap")).getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (selectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrLinkMappingListPlugin_4", "epm-emr-formplugin", new Object[0]));
        } else if (QueryServiceHelper.exists("emr_linkmappingentity", (new QFilter("id", "in", selectIds)).and("status", "=", StatusEnum.ENABLE.getCode()).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("只能删除禁用状态的主附联动配置。", "EmrLinkMappingListPlugin_10", "epm-emr-formplugin", new Object[0]));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认删除主附联动配置？", "EmrLinkMappingListPlugin_11", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteData", this));
        }
    }

    /**
     * Opens the base-info dialog modally with a LinkageMappingBaseInfo preset with a new global
     * id, the model and the business model, passed serialized; when it closes with data,
     * closedCallBack opens the full editor for the returned info as a new configuration.
     */
    private void openNewLinkMappingConfigPage() {
        if (this.checkSelectParam(true)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("bizmodel", this.getBizModelId());
            showParameter.setFormId("emr_linkmappingbaseinfo");
            LinkageMappingBaseInfo linkageMappingBaseInfo = new LinkageMappingBaseInfo();
            linkageMappingBaseInfo.setId(GlobalIdUtil.genGlobalLongId());
            linkageMappingBaseInfo.setModelId(this.getModelId());
            linkageMappingBaseInfo.setBizModelId(this.getBizModelId());
            showParameter.setCustomParam("CACHE_LINKMAPPINGBASEINFO", this.toByteSerialized(linkageMappingBaseInfo));
            showParameter.setCustomParam("isAddNew", "true");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "openNewLinkMappingConfigPage"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the configuration editor as a tab whose page id joins the main page id, app id and
     * configuration id, so opening the same configuration again reuses its tab.
     */
    private void openEditLinkMappingConfigPage(LinkageMappingBaseInfo baseinfo, boolean isNew) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // For example main page P, app A and id 42 give P_A_42; without a main view, this page's
        // own id is used as the first part.
        String pageId = (new StringJoiner("_")).add(mainPageView == null ? this.getView().getPageId() : mainPageView.getPageId()).add(this.getView().getFormShowParameter().getAppId()).add(IDUtils.toString(baseinfo.getId())).toString();
        // An existing tab is activated and the action sent to the client; otherwise a new editor
        // form is built.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("bizmodel", this.getBizModelId());
            showParameter.setFormId("emr_linkmappingconfig");
            showParameter.setCustomParam("CACHE_LINKMAPPINGBASEINFO", this.toByteSerialized(baseinfo));
            if (isNew) {
                showParameter.setCustomParam("isAddNew", true);
            }

            // When the list is embedded in a parent view, the parent shows the form and its
            // pending actions are sent; closing the editor reloads this list through the
            // refreshBillList callback.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, parentView != null ? parentView : this.getView(), this.getBizAppId());
            showParameter.setPageId(pageId);
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.setCloseCallBack(new CloseCallBack(this, "refreshBillList"));
            if (parentView == null) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Returns a filter matching no rows ("1" = 0) until model, business model and active node are
     * all set. Otherwise it loads configurations for the model and business model, restricted to
     * the selected templates when the node resolves to any, and keeps those that apply to the
     * chosen scenario and entity; an empty scenario or entity imposes no condition.
     */
    protected QFilter getBillListFilter() {
        if (this.checkSelectParam(false)) {
            List<Long> selectedTemplateIds = this.getSelectedTemplateIds();
            long scenarioId = (Long) this.getModel().getValue("scenario_id");
            Object entityData = this.getModel().getValue("entity");
            String entityNumber = entityData instanceof DynamicObject ? ((DynamicObject) entityData).getString("number") : null;
            long entityDimId = entityData instanceof DynamicObject ? ((DynamicObject) entityData).getLong("dimension.id") : 0L;
            //查询配置
            Map<Long, LinkageConfiguration> linkageConfigurationMap = AdjustLinkMappingHelper.queryLinkMappingConfigByQFBuilder(getModelId(), getBizModelId(), selectedTemplateIds.isEmpty() ? null : new QFBuilder("linkmapping.template", "in", ArticulationCheckHelper.getTemplateIds(selectedTemplateIds)));
            // With no selected templates the helper gets null instead of a template condition;
            // otherwise the ids pass through ArticulationCheckHelper.getTemplateIds first.
            Set<Long> ids = linkageConfigurationMap.values()
                    .stream().
                    map(LinkageConfiguration::getBaseInfo)
                    .filter((e) -> {
                        // A null scenario id keeps every configuration; otherwise the
                        // configuration must apply to that scenario.
                        return IDUtils.isNull(scenarioId) || e.isApplyScene(scenarioId);
                    })
                    .filter((e) -> {
                        // The entity check uses the entity's number and its dimension id, and is
                        // skipped when no entity is chosen.
                        return StringUtils.isEmpty(entityNumber) || e.isApplyEntity(entityDimId, null, entityNumber);
                    }).map(LinkageMappingBaseInfo::getId)
                    .collect(Collectors.toSet());
            // Only ids of configurations that passed both checks reach the list query.
            return new QFilter("id", "in", ids);
        } else {
            return new QFilter("1", "=", 0);
        }
    }

    private Long getBizModelId() {
        return IDUtils.toLong(this.getModel().getValue(BIZMODEL + "_id"));
    }

    /**
     * Resolves the active node to template ids: a leaf gives its own id, an inner node gives every
     * leaf beneath it at any depth, and the root (blank parent id), an unknown node, a missing
     * cached tree or a blank cache entry give an empty list, which getBillListFilter treats as no
     * template condition.
     */
    protected List<Long> getSelectedTemplateIds() {
        String startId = getPageCache().get(TEMPLATE_ACTIVE_ID);
        if (StringUtils.isBlank(startId)) {
            return new ArrayList();
        }
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), TREEVIEWAP_TEMPLATE);
        if (root == null) {
            return new ArrayList<>();
        }
        TreeNode treeNode = root.getTreeNode(startId);
        if (treeNode != null && !StringUtils.isBlank(treeNode.getParentid())) {
            if (treeNode.isLeaf()) {
                // Leaf node ids are parsed as longs, so template leaves must carry numeric ids.
                return new ArrayList<>(Collections.singletonList(Long.parseLong(treeNode.getId())));
            } else {
                return this.getAllChildren(treeNode).stream().filter(TreeNode::isLeaf).map((e) -> {
                    return Long.parseLong(e.getId());
                }).collect(Collectors.toList());
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Walks depth-first in pre-order: each child is added before its own descendants, and a null
     * children list ends that branch.
     */
    private List<TreeNode> getAllChildren(TreeNode treeNode) {
        List<TreeNode> list = new ArrayList();
        if (treeNode.getChildren() != null) {
            for (Object aChildren : treeNode.getChildren()) {
                TreeNode node = (TreeNode) aChildren;
                list.add(node);
                list.addAll(getAllChildren(node));
            }
        }
        return list;
    }

    /**
     * Checks model, business model and active tree node in that order, stopping at the first one
     * missing; passing false lets getBillListFilter call it silently on each list load.
     */
    protected boolean checkSelectParam(boolean isShowMsg) {
        if (this.getModel().getValue(MODEL) == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrLinkMappingListPlugin_2", "epm-emr-formplugin", new Object[0]));
            }

            return false;
        } else if (this.getModel().getValue("bizmodel") == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrLinkMappingListPlugin_12", "epm-emr-formplugin", new Object[0]));
            }

            return false;
        } else if (this.getPageCache().get("templateActiveId") != null && !"".equals(this.getPageCache().get("templateActiveId"))) {
            return true;
        } else {
            if (isShowMsg) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择左树的“报表模板”。", "EmrLinkMappingListPlugin_13", "epm-emr-formplugin", new Object[0]));
            }

            return false;
        }
    }

    /**
     * Re-reads the selection at confirm time, converts primary keys to distinct longs, deletes
     * those rows and clears their cached configurations, then doRefresh rebuilds the tree and
     * reloads the list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (MessageBoxResult.Yes == e.getResult() && "deleteData".equals(callBackId)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getView().getControl("billlistap")).getSelectedRows();
            List<Long> ids = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList());
            DeleteServiceHelper.delete("emr_linkmappingentity", (new QFilter("id", "in", ids)).toArray());
            AdjustLinkMappingHelper.clearLinkMappingConfigCache(ids);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EmrLinkMappingListPlugin_14", "epm-emr-formplugin", new Object[0]));
            this.doRefresh();
        }
    }

    /**
     * 选择业务模型
     */
    private void showFormSelBizModelList() {
        // Opens a single-select business model picker limited to the current model, consolidation
        // domains and the same enable and model-type rules as the typed search; models and domains
        // themselves cannot be picked. The choice returns under callback id bizmodeltext.
        long modelId = getModelId();
        if(IDUtils.isNull(modelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "EmrLinkMappingListPlugin_15", "epm-emr-formplugin", new Object[0]));
            return;
        }
        Long selectId = IDUtils.toLong(this.getModel().getValue("bizmodel_id"));
        BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();
        bizModelF7Parameter.setMultiSelect(false);
        bizModelF7Parameter.setCanSelectModel(false);
        bizModelF7Parameter.setCanSelectDomain(false);
        // Preselects the current business model; an id of 0 means none is set.
        if(selectId != 0L) {
            bizModelF7Parameter.setSelectedIds(Lists.newArrayList(selectId));
        }
        bizModelF7Parameter.setModelQFilter(new QFilter("id","=",modelId).toSerializedString());
        bizModelF7Parameter.setDomainQFilter((new QFilter("isconsolidation","=","1")).toSerializedString());
        bizModelF7Parameter.setBizModelQFilter((new QFilter("enable", "!=", "2"))
                .and("businessdomainid.isconsolidation", "=", "1")
                .and(BizModelTypeEnum.getMultiAndNotExtModelQf())
                .toSerializedString());
        BizModelF7Util.openF7(this.getView(), new CloseCallBack(this,"bizmodeltext"), bizModelF7Parameter);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }

    /**
     * A number-column click reloads the configuration by row key; a null result means it was
     * deleted after the list loaded, so an error is shown instead of opening the editor.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number".equals(fieldName)) {
            Long pkId = IDUtils.toLong2(((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId());
            LinkageConfiguration configuration = AdjustLinkMappingHelper.queryLinkMappingConfigById(this.getModelId(),this.getBizModelId(),pkId);
            if(configuration == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请刷新列表数据。", "EmrLinkMappingListPlugin_16", "epm-emr-formplugin", new Object[0]));
                return;
            }
            openEditLinkMappingConfigPage(configuration.getBaseInfo(),false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId){
            case SCENARIO:
            case ENTITY:
                dealF7Value(actionId, evt.getReturnData());
                break;
            case "refreshBillList":
                refreshBillList();
                break;
            case "openNewLinkMappingConfigPage":
                if (evt.getReturnData() != null) {
                    this.openEditLinkMappingConfigPage((LinkageMappingBaseInfo)this.deSerializedBytes((String)evt.getReturnData()), true);
                }
                break;
            case "bizmodeltext":
                // Only the first returned entry is used; a business model id of 0 clears the
                // field, and an empty or null return leaves it unchanged.
                List<BizModelF7SelectVO> vos = (List) evt.getReturnData();
                if(CollectionUtils.isNotEmpty(vos)) {
                    BizModelF7SelectVO vo = vos.get(0);
                    if(vo.getBizModelId() == 0L) {
                        this.getModel().setValue("bizmodel",null);
                    } else {
                        this.getModel().setValue("bizmodel",vo.getBizModelId());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the first selected member id into the field; null return data or an empty selection
     * leaves the field unchanged.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if(returnData!= null) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                EpbsSelectedMember selectedMember = (EpbsSelectedMember) multiF7Result.getSelectedMemberList().get(0);
                getModel().setValue(actionId, selectedMember.getId());
            }
        }
    }
    /**
     * Merges the given pairs into the JSON stored under linkMappingListPage, creating it if
     * absent, so other saved keys are kept and matching keys overwritten; the bean is then saved
     * and cached. Nothing is written without a user memory bean.
     */
    public void setUserMemory(Map<String, Object> maps) {
        UserMemoryBean bean = this.getUserMemoryBean();
        if (bean != null) {
            JSONObject json = bean.getSrcJson(LINKMAPPINGLIST_PAGE);

            if (json == null) {
                json = new JSONObject();
            }

            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                json.put(k, v);
            }

            bean.replaceJson(LINKMAPPINGLIST_PAGE, json);
            UserQuerySelectHelper.saveAndCache(bean, getPageCache());
        }
    }

}
