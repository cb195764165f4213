/*
 * Runs a page for viewing and editing consolidation settings of an entity hierarchy. The user
 * picks model, business model (domain), entity dimension, view, scenario, year and period, and
 * each pick narrows the next lookup. These picks feed a left entity tree, filtered by entity
 * version, and a right pane with two grids: the merge data source of the focused member, and the
 * merge flags of that member's effective children. Page cache holds the shared state: the focused
 * member id, a dirty flag, the built tree, and a pending clicked node. Changing an upper pick
 * clears the lower ones and rebuilds both panes. Save and copy check flow status, data lock and
 * permission, then delete and rewrite merge set and merge structure records and clear their
 * caches.
 */
package kd.epm.emr.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustTreeStructHelper;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.invest.MergeDataSetHelper;
import kd.epm.emr.business.invest.MergeStructHelper;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.elasticsearch.common.util.set.Sets;

// 投资关系管理-关联关系查询
public class EmrInvRelationSearchPlugin extends AbstractEmrBaseListPlugin implements SearchEnterListener, TreeNodeClickListener {
    private static final Log log = LogFactory.getLog(EmrInvRelationSearchPlugin.class);
    /**
     * Page cache key and user memory key for the id of the focused entity member in the left tree.
     * Absent or blank means no member is focused, and checkSelectParam with its org check then
     * fails.
     */
    public static final String ENTITY_ACTIVE_ID = "entityActiveId";
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final String SEARCH_BOX = "search_box";
    public static final String TAB_ENTITY = "tabpageap_entity";
    public static final String TREEVIEW_ENTITY = "treeviewap_entity";
    /**
     * Fields replayed from user memory, ordered from the upper pick to the lower ones, the same
     * order as the clearing cascade in propertyChanged, so each lower value is set after the upper
     * one it depends on.
     */
    private static final List<String> f7Fields = Arrays.asList("mainentity", "mainentityview", "scenario", "year",
            "period");
    /**
     * Grid key for the single-row merge data source entry of the focused member.
     */
    private static final String MERGEENTRY_ENTITY = "mergeentry";
    /**
     * Grid key for the child rows of the focused member, each with its merge flag, currency and
     * change type.
     */
    private static final String MERGESTRUCT_ENTITY = "mergestruct";

    /**
     * Adds two keys to the remembered set: "domain" is stored as the link value, and
     * "invRelationSearchPage" holds a JSON object with every other remembered pick and the focused
     * node.
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        userMemoryBean.getProp().setF7Fields(Arrays.asList("domain", "invRelationSearchPage"));
        return userMemoryBean;
    }

    /**
     * Only the "domain" key gets special handling; other keys defer to the parent class. A domain
     * is remembered only when its id is non-null and the domain is a consolidation one, and
     * returning false stops it from being stored at all.
     */
    @Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean bean) {
        if ("domain".equals(node.getControlKey())) {
            if (IDUtils.isNotNull(IDUtils.toLong(value))) {
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
                if (emrModelCache.getBizModelDomainById(IDUtils.toLong(value)).isConsolidation()) {
                    bean.putLinkValue("domain", IDUtils.toLong(value));
                    return true;
                } else {
                    // 非合并业务模型不记忆
                    return false;
                }
            } else {
                return false;
            }
        }
        return super.beforeChangeUserMemoryKey(node, value, bean);
    }

    /**
     * Runs after the domain has been restored from memory. It shows or hides dimension fields,
     * replays the saved JSON picks and focused node, then rebuilds both panes only if every pick,
     * including a focused member, passes a silent check. A domain id of 0 means nothing was
     * restored, so nothing else is replayed.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        if ("domain".equals(curNode.getControlKey())) {
            this.getView().updateView("domain");
            Long domainId = LongUtil.toLong(this.getValue("domain_id"));
            if (domainId != 0) {
                this.setDimVisible(domainId);
                JSONObject json = bean.getSrcJson("invRelationSearchPage");
                if (json != null) {
                    EmrInvRelationSearchPlugin.f7Fields
                            .forEach(field -> this.getModel().setValue(field, json.getLong(field)));
                    // The focused id goes into the cache before the tree is rebuilt, so
                    // initMainDimTree can refocus the remembered node instead of falling back to
                    // the first child.
                    this.getPageCache().put("entityActiveId", json.getString("entityActiveId"));
                    if (this.checkSelectParam(false)) {
                        this.refreshLeftTree();
                        this.refreshRightPage();
                    }
                }
            }
        }
    }

    /**
     * The merge data source field of the header is hidden; the value is edited only through the
     * grid row filled by refreshMergeDataSetInfo.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 隐藏合并数据来源
        this.getView().setVisible(false, "mergedatasource");
    }

    /**
     * Adapts the header to the dimensions of the chosen domain. The currency column is shown only
     * when the domain has a Currency dimension. Year and period captions take that dimension's
     * name only when both exist. Scenario is shown and relabelled only when present. For each type
     * the first matching dimension in the domain's list is the one used.
     */
    private void setDimVisible(Long domainId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
        boolean isExitsCurrency = domainBean.getDimensions().stream()
                .anyMatch(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Currency);
        this.getView().setVisible(isExitsCurrency, "meregecurrency");
        this.getView().updateView("mergestruct");

        // 只取第一个对应类型的维度
        Long yearDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Year)
                .findFirst().orElse(null);
        Long periodDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Period)
                .findFirst().orElse(null);
        Long scenarioDimId = domainBean.getDimensions().stream()
                .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario)
                .findFirst().orElse(null);

        if (yearDimId != null && periodDimId != null) {
            DimensionBean yearDimBean = emrModelCache.getDimensionById(yearDimId);
            BasedataEdit yearEdit = this.getControl("year");
            yearEdit.setCaption(new LocaleString(yearDimBean.getName().getLocaleValue()));

            DimensionBean periodDimBean = emrModelCache.getDimensionById(periodDimId);
            BasedataEdit periodEdit = this.getControl("period");
            periodEdit.setCaption(new LocaleString(periodDimBean.getName().getLocaleValue()));
        }
        // When the domain has no scenario dimension, the field stays empty, checkSelectParam skips
        // the scenario requirement, and the load queries leave out the scenario filter because the
        // id reads as 0.
        this.getView().setVisible(scenarioDimId != null, "scenario");
        if (scenarioDimId != null) {
            DimensionBean scenarioDimBean = emrModelCache.getDimensionById(scenarioDimId);
            BasedataEdit scenarioEdit = this.getControl("scenario");
            scenarioEdit.setCaption(new LocaleString(scenarioDimBean.getName().getLocaleValue()));
        }
        this.getView().updateView("scenario");
    }

    /**
     * Wires toolbar clicks, the search box, the previous/next search buttons, the F7 lookups of
     * every pick field, and node clicks on the entity tree to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // 搜索树
        Search search = this.getControl(SEARCH_BOX);
        search.addEnterListener(this);
        this.addClickListeners(SEARCHBEFORE, SEARCHNEXT);
        this.addItemClickListeners("toolbarap");
        this.addF7SelectListener(this, "domain", "mainentity", "mainentityview", "scenario", "year", "period");
        TreeView entityTreeView = this.getControl(TREEVIEW_ENTITY);
        entityTreeView.addTreeNodeClickListener(this);
    }

    /**
     * Stores the clicked id under treeNodeClickId before anything else, so confirmCallBack can
     * still apply it after the user answers the unsaved-data prompt. With no pending edits, the
     * click becomes the focused member at once: it is remembered and the right pane reloads.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        Object nodeId = evt.getNodeId();
        this.getPageCache().put("treeNodeClickId", nodeId + "");
        if (this.getDataChanged()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrInvRelationSearchPlugin_1",
                            "epm-emr-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        } else {
            this.getPageCache().put(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, nodeId + "");
            this.setUserMemory(MapInitHelper.ofMap(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, nodeId + ""));
            this.refreshRightPage();
        }
    }

    /**
     * Narrows each lookup by the picks above it. A lookup whose prerequisite is empty is cancelled
     * with an error message, so the order model, domain, entity dimension, view is enforced here
     * as well as in checkSelectParam.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if (Objects.equals("model", name)) {
        } else if (Objects.equals("domain", name)) {
            if (getModelId() == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“体系”。", "EmrInvRelationSearchPlugin_2",
                                "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Only consolidation domains of the current model are offered, the same rule
            // beforeChangeUserMemoryKey applies when remembering a domain.
            event.addCustomQFilter(
                    new QFilter("model", "=", getModelId()).and("isconsolidation", "=", "1"));
        } else if (Objects.equals("mainentity", name)) {
            if (this.getValue("domain") == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“业务模型”。", "EmrInvRelationSearchPlugin_3",
                                "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            BizModelDomainBean domainBean = this.getModelCache()
                    .getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
            Set<Long> dimids = domainBean.getDimensions().stream().filter(
                            dimId -> this.getModelCache().getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Entity)
                    .collect(Collectors.toSet());
            // The filter "1 = 0" matches no row, so a domain without any Entity dimension shows an
            // empty lookup instead of all dimensions.
            if (dimids.isEmpty()) {
                event.addCustomQFilter(new QFilter("1", "=", 0));
            } else {
                event.addCustomQFilter(new QFilter("id", "in", dimids));
            }
        } else if (Objects.equals("mainentityview", name)) {
            if (this.getValue("mainentity") == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“主体维度”。", "EmrInvRelationSearchPlugin_4",
                                "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // A view is offered only if it is not a group, is listed for this dimension in the
            // domain's view map, and sits in a group flagged as consolidation. Example: group G1
            // is consolidation and G2 is not, V1 is in G1, V2 is in G2, both are in the map; only
            // V1 is offered. With no views, the "1 = 0" default empties the list.
            Collection<ViewBean> viewCollection = this.getModelCache()
                    .getViewCollectionByDim(LongUtil.toLong(this.getValue("mainentity_id")));
            BizModelDomainBean domainBean = this.getModelCache()
                    .getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
            List<Long> dimViews = domainBean.getDimViewMap()
                    .get(LongUtil.toLong(this.getValue("mainentity_id")));
            QFilter cusFilter = new QFilter("1", "=", 0);
            if (CollectionUtils.isNotEmpty(viewCollection)) {
                Set<Long> groupIds = viewCollection.stream().filter(v -> v.isGroup() && v.isConsolidation())
                        .map(BaseBean::getId).collect(Collectors.toSet());
                cusFilter = new QFilter("id", "in", viewCollection.stream()
                        .filter(v -> !v.isGroup() && dimViews.contains(v.getId())
                                && groupIds.contains(v.getGroupId())).map(BaseBean::getId)
                        .collect(Collectors.toSet()));
            }
            event.addCustomQFilter(cusFilter);
        } else if (Objects.equals("year", name) || Objects.equals("period", name)
                || Objects.equals("scenario", name)) {
            if (this.getValue("domain") == null) {
                event.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“业务模型”。", "EmrInvRelationSearchPlugin_3",
                                "epm-emr-formplugin", new Object[0]));
                return;
            }
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            BizModelDomainBean domainBean = emrModelCache
                    .getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));
            // Picks the dimension type from the field name; only scenario, year and period reach
            // this branch, so anything other than scenario or year is period.
            DimTypeEnum dimType = Objects.equals("scenario", name) ? DimTypeEnum.Scenario
                    : Objects.equals("year", name) ? DimTypeEnum.Year : DimTypeEnum.Period;
            // 只取第一个对应类型的维度
            Long dimensionId = domainBean.getDimensions().stream()
                    .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == dimType)
                    .findFirst().orElse(null);
            // If the domain has no dimension of this type, no filter or member picker is set up
            // and the event goes on unchanged.
            if (dimensionId != null) {
                // The member picker lists members sorted by long number as number plus name,
                // checks permission, and allows one leaf member, limited to the views the domain
                // maps to this dimension.
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimensionId);
                f7Param.setOrderBy("longnumber");
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true);
                f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                f7Param.setVerifyPermission(true);
                f7Param.setOnlySelLeaf(true);
                f7Param.setMultiSelect(false);
                // 视图 过滤
                f7Param.setViewFilterList(domainBean.getDimViewMap().getOrDefault(dimensionId, new ArrayList<>(1)));
                // Preselects the current value; LongUtil.toLong gives 0 when the field is empty.
                f7Param.setSelectId(LongUtil.toLong(this.getModel().getValue(name + "_id")));

                // A click opens the member picker and cancels the standard lookup; its result
                // returns through closedCallBack under the field name as action id. Any other
                // source, such as typed input, applies the same member filter to the standard list
                // instead.
                if ("click".equals(event.getSourceMethod())) {
                    NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, name));
                    event.setCancel(true);
                } else {
                    ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
                            .setFilter(f7Param.listFilter().toFilter());

                }
            }
        }

    }

    /**
     * Cascades a changed pick downward. model clears all six lower fields, domain clears five,
     * mainentity clears view, scenario, year and period, and each clearing also rebuilds both
     * panes. A new domain also refreshes dimension visibility. A changed view drops the focused
     * member so the tree refocuses its first child. showorgtype only relabels the tree. Edits to
     * mergedatasource or ismerge mark the page dirty for the unsaved-data prompts.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            if (Objects.equals("model", name)) {
                clearDataAfterPropertyChanged("domain", "mainentity", "mainentityview", "scenario", "year",
                        "period");
            } else if (Objects.equals("domain", name)) {
                clearDataAfterPropertyChanged("mainentity", "mainentityview", "scenario", "year", "period");
                // Rebuilding again after the clearing is needed because the new domain can change
                // which dimensions are shown before the panes reload.
                if (changeSet[0].getNewValue() != null && changeSet[0].getNewValue() != changeSet[0].getOldValue()) {
                    setDimVisible(LongUtil.toLong(this.getValue("domain_id")));
                    refreshLeftTree();
                    refreshRightPage();
                }
            } else if (Objects.equals("mainentity", name)) {
                this.setUserMemory(MapInitHelper.ofMap("mainentity", LongUtil.toLong(this.getValue("mainentity_id"))));
                clearDataAfterPropertyChanged("mainentityview", "scenario", "year", "period");
            } else if (Objects.equals("mainentityview", name)) {
                if (changeSet[0].getNewValue() == null || (changeSet[0].getNewValue() != null
                        && changeSet[0].getNewValue() != changeSet[0].getOldValue())) {
                    this.setUserMemory(
                            MapInitHelper.ofMap("mainentityview", LongUtil.toLong(this.getValue("mainentityview_id"))));
                    this.getPageCache().remove(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID);
                    refreshLeftTree();
                    refreshRightPage();
                }
            } else if (Objects.equals("year", name) || Objects.equals("period", name)
                    || Objects.equals("scenario", name)) {
                // Only a non-empty year, period or scenario is remembered; clearing one still
                // rebuilds the panes, which then stay empty because the check fails.
                if (this.getModel().getValue(name) != null) {
                    this.setUserMemory(
                            MapInitHelper.ofMap(name, LongUtil.toLong(this.getModel().getValue(name + "_id"))));
                }
                refreshLeftTree();
                refreshRightPage();
            } else if (Objects.equals("showorgtype", name)) {
                refreshLeftTree();
            } else if (Objects.equals("mergedatasource", name)) {
                this.setDataChanged(true);
            } else if (Objects.equals("ismerge", name)) {
                this.setDataChanged(true);
            }
        }
        super.propertyChanged(e);
    }

    private void refreshLeftTree() {
        initMainDimTree();
    }

    /**
     * Rebuilds the left tree from the current picks. The check skips the focused member because
     * this method is what sets it. After the tree is built, focus goes to the cached member if it
     * is still in the tree, otherwise to the root's first child, which also becomes the remembered
     * focus. A root without children is focused itself. The finished tree is cached for search,
     * the cancel path of confirmCallBack, and copy.
     */
    private void initMainDimTree() {
        TreeView treeView = this.getControl(TREEVIEW_ENTITY);
        // Nodes are removed before the check, so an incomplete pick leaves an empty tree instead
        // of a stale one.
        treeView.deleteAllNodes();
        if (!this.checkSelectParam(false, false)) {
            return;
        }
        Long mainDim = LongUtil.toLong(this.getValue("mainentity_id")); // 主维度 id
        Long mainEntityViewId = LongUtil.toLong(this.getModel().getValue("mainentityview_id")); // 主维度视图 id
        Long domainId = LongUtil.toLong(this.getModel().getValue("domain_id"));
        Long scenarioId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
        Long yearId = LongUtil.toLong(this.getModel().getValue("year_id"));
        Long periodId = LongUtil.toLong(this.getModel().getValue("period_id"));
        // The FilterOrgStructParam carries domain, scenario, year and period so only entity
        // members valid in that context appear; the tree labels follow the showorgtype choice.
        TreeNode treeNode = AdjustTreeStructHelper
                .initMainEntity(getModelId(), mainDim, mainEntityViewId, this.getShowTypeEnum(EmrInvRelationSearchPlugin.TAB_ENTITY),
                        false, new FilterOrgStructParam(this.getModelId(), domainId, mainDim,
                                scenarioId, yearId, periodId));
        String id = treeNode.getId();
        // A blank root id means the filter returned no tree.
        if (StringUtils.isBlank(id)) {
            // 树为空时清空选中节点和树缓存
            this.getPageCache().remove(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID);
            F7TreeUtils.cacheTreeNodeData(this.getPageCache(), EmrInvRelationSearchPlugin.TREEVIEW_ENTITY, null);
            return;
        }
        treeView.addNode(treeNode);
        treeView.expand(id);
        if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()) {
            String cache = this.getCacheDefault(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, "");
            boolean flag = true;
            if (StringUtils.isNotBlank(cache)) {
                TreeNode cacheNode = treeNode.getTreeNode(cache);
                if (cacheNode != null) {
                    treeView.expand(cacheNode.getId());
                    treeView.focusNode(cacheNode);
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            if (!flag) {
                TreeNode firstNode = treeNode.getChildren().get(0);
                treeView.focusNode(firstNode);
                treeView.expand(firstNode.getId());
                this.getPageCache().put(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, firstNode.getId());
                this.setUserMemory(MapInitHelper.ofMap(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, firstNode.getId()));
            }
        } else {
            // A root with no children is the only focusable member, so it becomes the focused
            // member directly.
            treeView.focusNode(treeNode);
            this.getPageCache().put(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, treeNode.getId());
        }
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), EmrInvRelationSearchPlugin.TREEVIEW_ENTITY, treeNode);
    }

    /**
     * Returns dft when the cached value is missing or blank, so callers test one value instead of
     * both cases.
     */
    private String getCacheDefault(String key, String dft) {
        String v = this.getPageCache().get(key);
        return StringUtils.isBlank(v) ? dft : v;
    }

    /**
     * Only the entity tab reads the showorgtype field; any other tab, or an empty field, uses
     * number plus name.
     */
    private ShowTypeEnum getShowTypeEnum(String tabSign) {

        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;

        if (EmrInvRelationSearchPlugin.TAB_ENTITY.equals(tabSign)) {
            Object showType = this.getModel().getValue("showorgtype");
            if (showType != null) {
                showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
            }
        }
        return showTypeEnum;
    }

    /**
     * Nulls the given fields inside beginInit/endInit, so the nulling does not set off the
     * propertyChanged cascade again. It then repaints each field, drops the focused member, and
     * rebuilds both panes, which stay empty until the picks are complete again.
     */
    private void clearDataAfterPropertyChanged(String... fields) {
        this.getModel().beginInit();
        Arrays.stream(fields).forEach(field -> {
            this.getModel().setValue(field, null);
        });
        this.getModel().endInit();

        Arrays.stream(fields).forEach(field -> {
            this.getView().updateView(field);
        });
        this.getPageCache().remove(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID);
        refreshLeftTree();
        refreshRightPage();
    }

    /**
     * Empties both grids first, so an incomplete pick leaves the right pane blank. It then checks
     * read-or-write permission on the focused member; a failing check throws and stops the load.
     * The dirty flag is cleared last, because filling ismerge through the model goes through
     * propertyChanged, which marks the page dirty.
     */
    private void refreshRightPage() {
        this.getModel().deleteEntryData(MERGEENTRY_ENTITY);
        this.getModel().deleteEntryData(MERGESTRUCT_ENTITY);
        if (this.checkSelectParam(false)) {
            this.checkMainMemberPerm(DataPermTypeEnum.READ_WRITE,
                    LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)));
            this.refreshMergeDataSetInfo();
            this.refreshMergeStructInfo();
            this.setDataChanged(false);
        }
    }

    /**
     * Admins skip the check. Otherwise the main dimension's number and the member id go to the
     * permission factory. A failed check throws for WRITE or READ_WRITE with matching messages,
     * and passes silently for any other type.
     */
    private void checkMainMemberPerm(DataPermTypeEnum permTypeEnum, Long memberId) {
        PermContext writePermCtx = new EpbsPermContext(this.getModelId(), permTypeEnum);
        if (!writePermCtx.isAdmin()) {
            // 主维度
            String mainDimNumber = ((DynamicObject) this.getValue("mainentity")).getString("number");
            // 校验权限
            boolean check = DimPermFactory.getInstance().check(writePermCtx, mainDimNumber, memberId);
            if (!check) {
                if (permTypeEnum == DataPermTypeEnum.WRITE) {
                    throw new KDBizException(ResManager.loadKDString("所选主体成员无写入权限。",
                            "EmrInvRelationSearchPlugin_5", "epm-emr-formplugin", new Object[0]));
                } else if (permTypeEnum == DataPermTypeEnum.READ_WRITE) {
                    throw new KDBizException(ResManager.loadKDString("所选主体成员无读或写入权限。",
                            "EmrInvRelationSearchPlugin_6", "epm-emr-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Lists the focused member's children that are effective in the chosen context, one grid row
     * each. For each row it fills number, name and default currency, the stored merge flag from
     * emr_mergestructinfo, and the change type from the member's version record. Rows with no
     * stored record are collected so they get a lighter background. A focused id of 0 leaves the
     * grid empty.
     */
    private void refreshMergeStructInfo() {
        this.getModel().deleteEntryData(MERGESTRUCT_ENTITY);
        Long mergeId = LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID));
        Long mainEntityId = LongUtil.toLong(this.getModel().getValue("mainentity_id"));
        Long mainEntityViewId = LongUtil.toLong(this.getModel().getValue("mainentityview_id"));
        Long domainId = LongUtil.toLong(this.getModel().getValue("domain_id"));
        Long scenarioId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
        Long yearId = LongUtil.toLong(this.getModel().getValue("year_id"));
        Long periodId = LongUtil.toLong(this.getModel().getValue("period_id"));
        if (mergeId != 0) {
            // 未生效主体的行号
            List<Integer> unEffectiveRowIndexes = new ArrayList<>(16);
            // 未保存
            List<Integer> unSaveRowIndexes = new ArrayList<>(16);
            EmrMemberCache memberCache = EmrMemberCacheHelper.get(this.getModelId(), mainEntityId);
            MemberBean mergeBean = memberCache.getMember(mergeId);

            // Stored rows are matched by model, entity dimension, scenario (only when one is
            // chosen), year, period, the view's group, and the focused member's number as parent
            // number.
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and("entitydim", "=", mainEntityId);
            if (scenarioId != 0) {
                qf.and("scenario", "=", scenarioId);
            }
            qf.and("year", "=", LongUtil.toLong(this.getModel().getValue("year_id")));
            qf.and("period", "=", LongUtil.toLong(this.getModel().getValue("period_id")));
            ViewBean viewBean = this.getModelCache().getViewById(mainEntityViewId);
            qf.and("viewgroup", "=", viewBean.getGroupId());
            qf.and("entitypnum", "=", mergeBean.getNumber());

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_mergestructinfo", "id,entitynumber,ismerge",
                    qf.toArray());
            // Keyed by child number; if two stored rows share a number, the first one loaded wins.
            Map<String, DynamicObject> dbDynsMap = Arrays.stream(dynamicObjects)
                    .collect(Collectors.toMap(k -> k.getString("entitynumber"), v -> v, (v1, v2) -> v1));

            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), domainId, mainEntityId, scenarioId, yearId, periodId);
            // The sorted dictionary is switched on so that, after version filtering,
            // param.getSortedDictionary can look up each child's change record.
            param.setOpenSortedDictionary(true);
            // 生效的子节点
            Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, mergeBean.getChildren().stream().map(BaseBean::getId).collect(Collectors.toList()));
            Map<Long, ChangeTypeModel> changeModelMap = InvChangeTypeHelper.getChangeTypeModels(getModelId());

            // The row counter grows only when a row is inserted, so grid indexes stay contiguous.
            // Example: children A, B, C with B not effective give A at row 0 and C at row 1, and
            // C's unsaved index is recorded as 1.
            AtomicInteger row = new AtomicInteger(0);
            mergeBean.getChildren().forEach(memberBean -> {
                if (effectOrgSet.contains(memberBean.getId())) {
                    this.getModel().insertEntryRow(MERGESTRUCT_ENTITY, row.get());
                    this.getModel().setValue("mergeentity", memberBean.getId(), row.get());
                    this.getModel().setValue("mergeentitynumber", memberBean.getNumber(), row.get());
                    this.getModel().setValue("mergeentityname", memberBean.getName().getLocaleValue(), row.get());

                    MemberBean defCurrencyBean = memberBean.getDefCurrencyBean();
                    if (defCurrencyBean != null) {
                        this.getModel().setValue("meregecurrency", defCurrencyBean.getNumber(), row.get());
                    }

                    if (dbDynsMap.containsKey(memberBean.getNumber())) {
                        this.getModel().setValue("ismerge", dbDynsMap.get(memberBean.getNumber()).getBoolean("ismerge"),
                                row.get());
                    } else {
                        unSaveRowIndexes.add(row.get());
                    }
                    // The change record is looked up by child number and id; no record, or a
                    // change type id not found in the model's map, leaves the change type and
                    // disposal cells empty.
                    EntityChangeRd entityChangeRd = param.getSortedDictionary().get(memberBean.getNumber(), memberBean.getId());
                    if (entityChangeRd != null) {
                        ChangeTypeModel changeTypeModel = changeModelMap.get(entityChangeRd.getChangeTypeId());
                        if (changeTypeModel != null) {
                            this.getModel().setValue("invchangetype", changeTypeModel.name(), row.get());
                            // 同控处置或清算处置时标记为处置
                            if (InvChangeTypeEnum.sameControlDisposal.getCode().equals(changeTypeModel.getRealChangeType())
                                    || InvChangeTypeEnum.liquidationDisposal.getCode().equals(changeTypeModel.getRealChangeType())) {
                                this.getModel().setValue("isdisposal", ResManager.loadKDString("处置",
                                        "EmrInvRelationSearchPlugin_7", "epm-emr-formplugin", new Object[0]), row.get());
                            }
                        }
                    }
                    row.incrementAndGet();
                }
            });

            this.setRowBackcolor(unEffectiveRowIndexes, "#e5e5e5");
            this.setRowBackcolor(unSaveRowIndexes, "#f5f5f5");
        }
    }

    /**
     * Converts the boxed index list to the int array the grid call takes; an empty list passes an
     * empty array.
     */
    private void setRowBackcolor(List<Integer> rowIndexes, String color) {
        EntryGrid control = this.getControl(MERGESTRUCT_ENTITY);
        int[] rows = new int[rowIndexes.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = rowIndexes.get(i);
        }
        control.setRowBackcolor(color, rows);
    }

    /**
     * While edits are pending, the close is cancelled and the user is asked. confirmCallBack with
     * "exitTip" clears the flag before closing, so this check passes on the second close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getDataChanged()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrInvRelationSearchPlugin_1",
                            "epm-emr-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            e.setCancel(true);
        }
    }

    /**
     * Fills a single grid row at index 0 for the focused member, with its parent's number and name
     * when it has a parent. The stored merge data source, modifier and modify time come from
     * emr_mergesetentity. With no stored record, the source defaults to "1" and modifier and time
     * stay empty. A focused id of 0 leaves the grid empty.
     */
    private void refreshMergeDataSetInfo() {
        // 刷新合并数据集
        this.getModel().deleteEntryData(MERGEENTRY_ENTITY);
        Long entityId = LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID));
        if (entityId != 0) {
            // 主维度 id
            EmrMemberCache memberCache = EmrMemberCacheHelper.get(this.getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")));
            MemberBean memberBean = memberCache.getMember(entityId);
            this.getModel().createNewEntryRow(MERGEENTRY_ENTITY);
            DynamicObject entryentity = this.getModel().getEntryRowEntity(MERGEENTRY_ENTITY, 0);
            entryentity.set("orgnumber", memberBean.getNumber());
            entryentity.set("orgname", memberBean.getName().getLocaleValue());
            if (memberBean.getParent() != null) {
                entryentity.set("parentorgnumber", memberBean.getParent().getNumber());
                entryentity.set("parentorgname", memberBean.getParent().getName().getLocaleValue());
            }
            String mergedatasource = "1";
            // Same context filter as the structure load, but matched on the member's own number
            // rather than on a parent number.
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and("entitydim", "=", LongUtil.toLong(this.getModel().getValue("mainentity_id")));
            Long scenarioId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
            if (scenarioId != 0) {
                qf.and("scenario", "=", scenarioId);
            }
            qf.and("year", "=", LongUtil.toLong(this.getModel().getValue("year_id")));
            qf.and("period", "=", LongUtil.toLong(this.getModel().getValue("period_id")));
            ViewBean viewBean = this.getModelCache()
                    .getViewById(LongUtil.toLong(this.getModel().getValue("mainentityview_id")));
            qf.and("viewgroup", "=", viewBean.getGroupId());
            qf.and("entitynumber", "=", memberBean.getNumber());
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("emr_mergesetentity",
                    "org, mergedatasource, modifier, modifytime", qf.toArray());
            if (mergeobj != null) {
                mergedatasource = mergeobj.getString("mergedatasource");
                entryentity.set("modifier", mergeobj.get("modifier"));
                entryentity.set("modifytime", mergeobj.get("modifytime"));
            }
            entryentity.set("mergedatasource", mergedatasource);
            this.getView().updateView(MERGEENTRY_ENTITY);
        }
    }

    /**
     * Save always runs. Refresh asks first when edits are pending, otherwise it checks picks with
     * messages and read-or-write permission and rebuilds both panes. The other two buttons open
     * the change type list and the copy-from-period dialog.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save" -> this.saveAll();
            case "btn_refresh" -> {
                if (this.getDataChanged()) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("有未保存的数据，是否继续操作?", "EmrInvRelationSearchPlugin_1",
                                    "epm-emr-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshTip", this));
                } else {
                    if (this.checkSelectParam(true)) {
                        this.checkMainMemberPerm(DataPermTypeEnum.READ_WRITE,
                                LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)));
                        this.refreshLeftTree();
                        this.refreshRightPage();
                    }
                }
            }
            case "btn_ctset" -> this.openChangeTypeList();
            case "btn_copydata" -> this.openCopyStructDataPage();
        }
    }

    /**
     * Opens the change type list as a modal child page, passing the model id; a model id of 0
     * shows an error instead.
     */
    private void openChangeTypeList() {
        if (getModelId() == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择“体系”。", "EmrInvRelationSearchPlugin_2",
                            "epm-emr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("emr_invchangetypelist");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Before the dialog opens, the flow status, the data lock and write permission are checked,
     * and each failure throws. The dialog caption is filled with the names of the target year and
     * period. Its result returns through closedCallBack as "copyStructData".
     */
    private void openCopyStructDataPage() {
        if (this.checkSelectParam(true)) {
            this.checkMergeFlowStatus();
            this.checkDataLockStatus();
            this.checkMainMemberPerm(DataPermTypeEnum.WRITE,
                    LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)));
            DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("emr_mergestructcopy");
            formShowParameter.setCaption(String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s",
                    "EmrInvRelationSearchPlugin_9", "epm-emr-formplugin", new Object[0]),
                    dyYear.getString("name"), dyPeriod.getString("name")));
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("domain", LongUtil.toLong(this.getModel().getValue("domain_id")));
            formShowParameter.setCustomParam("scenario", LongUtil.toLong(this.getModel().getValue("scenario_id")));
            formShowParameter.setCustomParam("year", LongUtil.toLong(this.getModel().getValue("year_id")));
            formShowParameter.setCustomParam("period", LongUtil.toLong(this.getModel().getValue("period_id")));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "copyStructData"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Full check that includes a focused tree member.
     */
    private boolean checkSelectParam(boolean isShowMsg) {
        return this.checkSelectParam(isShowMsg, true);
    }

    /**
     * Checks picks from the top down and stops at the first gap; isShowMsg decides whether the gap
     * is reported or only returned. Scenario is required only when the domain has a Scenario
     * dimension. isCheckOrg adds the rule that a tree member must be focused; tree building passes
     * false because it has not chosen that member yet.
     */
    private boolean checkSelectParam(boolean isShowMsg, boolean isCheckOrg) {
        if (this.getModel().getValue("model") == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“体系”。", "EmrInvRelationSearchPlugin_2",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        if (this.getModel().getValue("domain") == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“业务模型”。", "EmrInvRelationSearchPlugin_3",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        if (this.getModel().getValue("mainentity") == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“主体维度”。", "EmrInvRelationSearchPlugin_4",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        if (this.getModel().getValue("mainentityview") == null) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“主体维度视图”。", "EmrInvRelationSearchPlugin_10",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        BizModelDomainBean domainBean = this.getModelCache().getBizModelDomainById(LongUtil.toLong(this.getValue("domain_id")));

        Long scenarioDimId = domainBean.getDimensions().stream()
                .filter(dimId -> this.getModelCache().getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario)
                .findFirst().orElse(null);
        if (scenarioDimId != null && LongUtil.toLong(this.getModel().getValue("scenario_id")) == 0) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“情景”。", "EmrInvRelationSearchPlugin_11",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        if (LongUtil.toLong(this.getModel().getValue("year_id")) == 0) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择“财年”。", "EmrInvRelationSearchPlugin_12",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        if (LongUtil.toLong(this.getModel().getValue("period_id")) == 0) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择“期间”。", "EmrInvRelationSearchPlugin_13",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        // An absent or empty cached id both count as no focused member.
        if (isCheckOrg && (this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID) == null
                || ("").equals(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)))) {
            if (isShowMsg) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择左树“主体成员”。", "EmrInvRelationSearchPlugin_14",
                                "epm-emr-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Pressing Enter in the search box searches downward, the same as the next button.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        searchTree(SEARCHNEXT);
    }

    /**
     * Handles the three unsaved-data prompts. Exit and refresh act only on Yes and clear the dirty
     * flag first, so the following steps do not prompt again. For a node click, Yes applies the
     * pending id from treeNodeClickId. Any other answer refocuses the previously active node in
     * the cached tree, or the root if that node is gone, so the tree matches the unchanged right
     * pane.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("exitTip".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.setDataChanged(false);
            this.getView().close();
        } else if ("refreshTip".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.setDataChanged(false);
            if (this.checkSelectParam(true)) {
                this.refreshLeftTree();
                this.refreshRightPage();
            }
        } else if ("treeNodeClickTip".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.setDataChanged(false);
                String nodeId = this.getPageCache().get("treeNodeClickId");
                if (StringUtils.isNotEmpty(nodeId)) {
                    this.getPageCache().put(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, nodeId);
                    this.setUserMemory(MapInitHelper.ofMap(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, nodeId));
                    this.refreshRightPage();
                }
            } else {
                String lastNodeId = this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID);
                TreeView tree = this.getControl(EmrInvRelationSearchPlugin.TREEVIEW_ENTITY);
                TreeNode rootNode = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(),
                        EmrInvRelationSearchPlugin.TREEVIEW_ENTITY);
                if (rootNode != null) {
                    TreeNode lastTreeNode = rootNode.getTreeNode(lastNodeId);
                    if (lastTreeNode == null) {
                        lastTreeNode = rootNode;
                    }
                    tree.focusNode(lastTreeNode);
                }
            }
        }
    }

    /**
     * Stores "1" when dirty and null when not; getDataChanged treats any non-null cached value as
     * dirty.
     */
    private void setDataChanged(boolean flag) {
        this.getPageCache().put("dataChange", flag ? "1" : null);
    }

    private boolean getDataChanged() {
        return this.getPageCache().get("dataChange") != null;
    }

    /**
     * Only the previous and next search buttons are handled; the key is compared lower-cased
     * against the constants, and the raw key goes to searchTree.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey.toLowerCase()) {
            case EmrInvRelationSearchPlugin.SEARCHNEXT:
            case EmrInvRelationSearchPlugin.SEARCHBEFORE:
                this.searchTree(clickKey);
                break;
            default:
                break;
        }
    }

    /**
     * After the pick check, write permission, flow status and data lock are checked, and each
     * failure throws before anything is written. Both saves run in one executeWithTX call. The
     * dirty flag is then cleared and the pane reloaded from the stored data, so the display shows
     * what was written.
     */
    private void saveAll() {
        if (this.checkSelectParam(true)) {
            this.checkMainMemberPerm(DataPermTypeEnum.WRITE,
                    LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)));
            this.checkMergeFlowStatus();
            this.checkDataLockStatus();
            PlatUtil.executeWithTX(txHandle -> {
                this.saveMergeDataInfo();
                this.saveMergeStruct();
            });
            this.setDataChanged(false);
            this.refreshRightPage();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "EmrInvRelationSearchPlugin_15", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Asks the flow status service about the focused member in the current domain, scenario, year,
     * period and entity dimension, takes the first status returned, and throws if its flow has
     * been submitted.
     */
    private void checkMergeFlowStatus() {
        // 组织智能合并默认币流程状态已提交，不允许操作
        McFlowStatus mcFlowStatus = McFlowStatus.batchGetMcStatus(this.getModelId(), LongUtil.toLong(this.getModel().getValue("domain_id")), 0L,
                LongUtil.toLong(this.getModel().getValue("scenario_id")), LongUtil.toLong(this.getModel().getValue("year_id")),
                LongUtil.toLong(this.getModel().getValue("period_id")), LongUtil.toLong(this.getModel().getValue("mainentity_id")), Sets.newHashSet(LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)))).values().iterator().next();
        if (mcFlowStatus.getFlow().isFlowSubmit()) {
            throw new KDBizException(ResManager.loadKDString("所选组织智能合并默认币流程状态已提交，操作失败。",
                    "EmrInvRelationSearchPlugin_16", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Builds a lock query for the chosen year, period and the focused member under the main
     * dimension, and throws when the lock result reports that cell as locked.
     */
    private void checkDataLockStatus() {
        // 数据锁定
        DataLockDto param = new DataLockDto(this.getModelId(), LongUtil.toLong(this.getModel().getValue("domain_id")));
        param.setFyIds(Lists.newArrayList(LongUtil.toLong(this.getModel().getValue("year_id"))));
        param.setPeriodIds(Lists.newArrayList(LongUtil.toLong(this.getModel().getValue("period_id"))));
        param.addOrgIds(LongUtil.toLong(this.getModel().getValue("mainentity_id")),
                Lists.newArrayList(LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID))));
        DataLockResult lockResult = DataLockServiceHelper.getLockData(param);
        if (lockResult.check(LongUtil.toLong(this.getModel().getValue("year_id")), LongUtil.toLong(this.getModel().getValue("period_id")),
                LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID)))) {
            throw new KDBizException(ResManager.loadKDString("所选组织已被数据锁定，操作失败。",
                    "EmrInvRelationSearchPlugin_17", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Collects org number to merge data source from the grid, keeping the first value when a
     * number repeats, and saves it for the current context keyed by the view's group. An empty
     * grid saves nothing.
     */
    private void saveMergeDataInfo() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MERGEENTRY_ENTITY);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            Map<String, String> params = entryEntity.stream()
                    .collect(Collectors.toMap(k -> k.getString("orgnumber"), v -> v.getString("mergedatasource"),
                            (v1, v2) -> v1));
            ViewBean viewBean = this.getModelCache()
                    .getViewById(LongUtil.toLong(this.getModel().getValue("mainentityview_id")));
            MergeDataSetHelper.saveMergeDataSet(this.getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")),
                    viewBean.getGroupId(), LongUtil.toLong(this.getModel().getValue("scenario_id")),
                    LongUtil.toLong(this.getModel().getValue("year_id")), LongUtil.toLong(this.getModel().getValue("period_id")),
                    params);
        }
    }

    /**
     * Replaces the stored merge structure of the focused parent. Every grid row with a child
     * member becomes a new record carrying the child's number, its parent's number, the merge
     * flag, the current user and time. Then all stored rows for this context whose parent number
     * matches the focused member are deleted, the new records are saved if any exist, and the
     * structure setting cache for the context is cleared so later reads see the new rows.
     */
    private void saveMergeStruct() {
        Long entityId = LongUtil.toLong(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID));
        EmrMemberCache memberCache = EmrMemberCacheHelper.get(this.getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")));
        MemberBean selectMemberBean = memberCache.getMember(entityId);

        ViewBean viewBean = this.getModelCache()
                .getViewById(LongUtil.toLong(this.getModel().getValue("mainentityview_id")));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MERGESTRUCT_ENTITY);
        List<DynamicObject> needSaveDatas = new ArrayList<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (DynamicObject rowData : entryEntity) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("emr_mergestructinfo");
            DynamicObject entity = rowData.getDynamicObject("mergeentity");
            // Rows without a member are skipped, so they are neither saved nor kept after the
            // delete below.
            if (entity != null) {
                dyn.set("entitynumber", entity.getString("number"));
                dyn.set("entitypnum", entity.getString("parent.number"));
                dyn.set("ismerge", rowData.get("ismerge"));
                dyn.set("modifier", currUserId);
                dyn.set("modifytime", now);
                dyn.set("model", getModelId());
                dyn.set("entitydim", LongUtil.toLong(this.getModel().getValue("mainentity_id")));
                dyn.set("viewgroup", viewBean.getGroupId());
                dyn.set("scenario", LongUtil.toLong(this.getModel().getValue("scenario_id")));
                dyn.set("year", LongUtil.toLong(this.getModel().getValue("year_id")));
                dyn.set("period", LongUtil.toLong(this.getModel().getValue("period_id")));
                needSaveDatas.add(dyn);
            }
        }
        // Unlike the load filter, this delete always includes scenario, using 0 when no scenario
        // is chosen.
        QFilter qf = new QFilter("model", "=", this.getModelId());
        qf.and("entitydim", "=", LongUtil.toLong(this.getModel().getValue("mainentity_id")));
        qf.and("viewgroup", "=", viewBean.getGroupId());
        qf.and("scenario", "=", LongUtil.toLong(this.getModel().getValue("scenario_id")));
        qf.and("year", "=", LongUtil.toLong(this.getModel().getValue("year_id")));
        qf.and("period", "=", LongUtil.toLong(this.getModel().getValue("period_id")));
        qf.and("entitypnum", "=", selectMemberBean.getNumber());
        DeleteServiceHelper.delete("emr_mergestructinfo", qf.toArray());
        if (!needSaveDatas.isEmpty()) {
            SaveServiceHelper.save(needSaveDatas.toArray(new DynamicObject[0]));
        }
        MergeStructHelper.clearMergeStructInfoSettingCache(getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                LongUtil.toLong(this.getModel().getValue("scenario_id")), LongUtil.toLong(this.getModel().getValue("year_id")),
                LongUtil.toLong(this.getModel().getValue("period_id")));
    }

    /**
     * Routes picker results for scenario, year and period to dealF7Value, and the copy dialog's
     * result to doCopyStructData; other action ids fall through to the parent class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("year".equals(actionId) || "period".equals(actionId) || "scenario".equals(actionId)) {
            this.dealF7Value(actionId, evt.getReturnData());
        } else if ("copyStructData".equals(actionId)) {
            this.doCopyStructData(evt.getReturnData());
        }
    }

    /**
     * Copies settings from the source period chosen in the dialog into the current one. copyway
     * "1" takes only the focused node, "2" takes the focused node with its whole subtree, and any
     * other value takes the whole tree. The member numbers of those nodes bound both copies. With
     * mergenode, merge data sources are read from the source, target rows are deleted and the
     * cache is reset, then the source values are saved. With mergestruct, target structure rows
     * whose parent is in the set are deleted and rebuilt from the source. The right pane then
     * reloads.
     */
    private void doCopyStructData(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> copyParam = (Map<String, Object>) returnData;
            Long sourceScenarioId = LongUtil.toLong(copyParam.get("sceneId"));
            Long sourceYearId = LongUtil.toLong(copyParam.get("yearId"));
            Long sourcePeriodId = LongUtil.toLong(copyParam.get("periodId"));

            Long curScenarioId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
            Long curYearId = LongUtil.toLong(this.getModel().getValue("year_id"));
            Long curPeriodId = LongUtil.toLong(this.getModel().getValue("period_id"));
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();

            boolean mergenode = Boolean.TRUE.equals(copyParam.get("mergenode"));
            boolean mergestruct = Boolean.TRUE.equals(copyParam.get("mergestruct"));
            String copyway = copyParam.get("copyway").toString();
            List<TreeNode> needCopyMergeNode = new ArrayList<>(16);
            TreeNode rootTreeNode = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(),
                    EmrInvRelationSearchPlugin.TREEVIEW_ENTITY);
            TreeNode curTreeNode = rootTreeNode.getTreeNode(this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID));
            if ("1".equals(copyway)) {
                needCopyMergeNode.add(curTreeNode);
            } else if ("2".equals(copyway)) {
                // Example for "2": focused node P with children C1 and C2, where C1 has child D,
                // collects P, C1, C2 and D.
                this.addAllTreeNodeChildren(curTreeNode, needCopyMergeNode);
            } else {
                this.addAllTreeNodeChildren(rootTreeNode, needCopyMergeNode);
            }
            EmrMemberCache memberCache = EmrMemberCacheHelper.get(this.getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")));
            ViewBean viewBean = this.getModelCache()
                    .getViewById(LongUtil.toLong(this.getModel().getValue("mainentityview_id")));

            Set<String> allMergeNums = this.getAllNumberByTreeNode(memberCache, needCopyMergeNode);
            if (mergenode) {
                QFilter sourceQf = this.getMergeDataCommonQfilter(this.getModelId(),
                        LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                        sourceScenarioId, sourceYearId, sourcePeriodId);
                // The source query is limited to the collected numbers, so rows of members outside
                // the chosen nodes are not copied.
                sourceQf.and("entitynumber", "in", allMergeNums);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_mergesetentity",
                        "id,entitynumber,mergedatasource", sourceQf.toArray());
                // 删除目标数据
                QFilter deleteQf = this.getMergeDataCommonQfilter(this.getModelId(),
                        LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                        curScenarioId, curYearId, curPeriodId);
                deleteQf.and("entitynumber", "in", allMergeNums);
                // Target rows are deleted even when the source has none, so the copy can leave the
                // target without merge data source rows for those members.
                DeleteServiceHelper.delete("emr_mergesetentity", deleteQf.toArray());
                MergeDataSetHelper.resetMergeDataSetCache(this.getModelId(),
                        LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                        curScenarioId, curYearId, curPeriodId);
                // 保存源数据至目标
                if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                    // If a number repeats in the source rows, the first value is kept.
                    Map<String, String> paramMap = dynamicObjects.stream()
                            .collect(Collectors.toMap(k -> k.getString("entitynumber"),
                                    v -> v.getString("mergedatasource"), (v1, v2) -> v1));
                    MergeDataSetHelper.saveMergeDataSet(this.getModelId(),
                            LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                            curScenarioId, curYearId, curPeriodId, paramMap);
                }
            }
            if (mergestruct) {
                // The source table maps parent number to child number to merge flag.
                Table<String, String, Boolean> allSourceData = MergeStructHelper.getMergeStructInfoSetting(
                        this.getModelId(), LongUtil.toLong(this.getModel().getValue("mainentity_id")),
                        viewBean.getGroupId(), sourceScenarioId, sourceYearId, sourcePeriodId);
                QFilter deleteQf = this.getMergeDataCommonQfilter(this.getModelId(),
                        LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                        curScenarioId, curYearId, curPeriodId);
                deleteQf.and("entitypnum", "in", allMergeNums);
                DeleteServiceHelper.delete("emr_mergestructinfo", deleteQf.toArray());
                if (!allSourceData.isEmpty()) {
                    List<DynamicObject> needSaveDatas = new ArrayList<>(16);
                    allMergeNums.forEach(pNum -> {
                        // Each collected number is used as a parent; its row gives the children
                        // and flags to recreate. A number with no source row adds nothing.
                        Map<String, Boolean> map = allSourceData.row(pNum);
                        if (map != null) {
                            map.forEach((num, isMerge) -> {
                                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("emr_mergestructinfo");
                                dyn.set("entitynumber", num);
                                dyn.set("entitypnum", pNum);
                                dyn.set("ismerge", isMerge);
                                dyn.set("modifier", currUserId);
                                dyn.set("modifytime", now);
                                dyn.set("model", getModelId());
                                dyn.set("entitydim", LongUtil.toLong(this.getModel().getValue("mainentity_id")));
                                dyn.set("viewgroup", viewBean.getGroupId());
                                dyn.set("scenario", curScenarioId);
                                dyn.set("year", curYearId);
                                dyn.set("period", curPeriodId);
                                needSaveDatas.add(dyn);
                            });
                        }
                    });
                    if (!needSaveDatas.isEmpty()) {
                        SaveServiceHelper.save(needSaveDatas.toArray(new DynamicObject[0]));
                    }
                }
                // Clears the structure setting cache of the target context so later reads see the
                // copied rows.
                MergeStructHelper.clearMergeStructInfoSettingCache(this.getModelId(),
                        LongUtil.toLong(this.getModel().getValue("mainentity_id")), viewBean.getGroupId(),
                        curScenarioId, curYearId, curPeriodId);
            }
            this.refreshRightPage();
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                    "EmrInvRelationSearchPlugin_18", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the filter shared by copy reads and deletes: model, entity dimension, view group,
     * scenario, year and period, all compared by equality.
     */
    private QFilter getMergeDataCommonQfilter(Long modelId, Long mainDimId, Long viewGroupId, Long scenarioId, Long yearId, Long periodId) {
        QFilter sourceQf = new QFilter("model", "=", modelId);
        sourceQf.and("entitydim", "=", mainDimId);
        sourceQf.and("viewgroup", "=", viewGroupId);
        sourceQf.and("scenario", "=", scenarioId);
        sourceQf.and("year", "=", yearId);
        sourceQf.and("period", "=", periodId);
        return sourceQf;
    }

    /**
     * Maps node ids to member numbers through the member cache; ids not found there are skipped,
     * and the set drops repeated numbers.
     */
    private Set<String> getAllNumberByTreeNode(EmrMemberCache memberCache, List<TreeNode> needCopyMergeNode) {
        Set<String> result = new HashSet<>(16);
        needCopyMergeNode.forEach(node -> {
            MemberBean memberBean = memberCache.getMember(LongUtil.toLong(node.getId()));
            if (memberBean != null) {
                result.add(memberBean.getNumber());
            }
        });
        return result;
    }

    /**
     * Walks the subtree with an explicit stack instead of recursion, adding the start node and
     * every descendant. A null start adds nothing. The visit order does not matter to the only
     * caller, which turns the list into a set of numbers.
     */
    private void addAllTreeNodeChildren(TreeNode curTreeNode, List<TreeNode> needCopyMergeNode) {
        if (curTreeNode == null) {
            return;
        }
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.push(curTreeNode);
        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            needCopyMergeNode.add(node);
            if (node.getChildren() != null) {
                for (TreeNode child : node.getChildren()) {
                    stack.push(child);
                }
            }
        }
    }

    /**
     * The picker is single-select, so only the first selected member is used. Setting the field
     * runs the propertyChanged cascade for that field; an empty selection or null result changes
     * nothing.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if (returnData != null) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                EpbsSelectedMember selectedMember = multiF7Result.getSelectedMemberList().get(0);
                this.getModel().setValue(actionId, selectedMember.getId());
            }
        }

    }

    /**
     * Next searches the subtree below the focused node and previous searches upward from it, both
     * starting at the root when no node is focused. A match gets focus, is expanded, and becomes
     * the cached focused member. An empty search key, or no match, leaves everything unchanged.
     */
    private void searchTree(String clickKey) {
        boolean isNext = EmrInvRelationSearchPlugin.SEARCHNEXT.equals(clickKey);
        Search search = this.getControl(SEARCH_BOX);
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            TreeNode root = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(),
                    EmrInvRelationSearchPlugin.TREEVIEW_ENTITY);
            TreeQueryHelper treeQueryHelper = new TreeQueryHelper(root);
            String focusedId = this.getPageCache().get(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID);
            if (StringUtils.isNotBlank(focusedId)) {
                TreeNode currNode = EmrEditReportHelper.getTreeNode(root, focusedId);
                treeQueryHelper.setCurrentNode(currNode);
            } else {
                treeQueryHelper.setCurrentNode(root);
            }
            TreeNode treeNode = isNext ? treeQueryHelper.querySubtree(search.getSearchKey())
                    : treeQueryHelper.queryUpwards(search.getSearchKey());
            if (treeNode != null) {
                TreeView treeView = this.getControl(TREEVIEW_ENTITY);
                treeView.focusNode(treeNode);
                treeView.expand(treeNode.getId());
                this.getPageCache().put(EmrInvRelationSearchPlugin.ENTITY_ACTIVE_ID, treeNode.getId());
            }
        }

    }

    /**
     * Merges the given entries into the remembered page JSON, overwriting keys it already has,
     * then saves the bean and refreshes its page cache copy; with no bean nothing is remembered.
     */
    public void setUserMemory(Map<String, Object> maps) {
        UserMemoryBean bean = getUserMemoryBean();
        if (bean != null) {
            JSONObject json = bean.getSrcJson("invRelationSearchPage");
            if (json == null) {
                json = new JSONObject();
            }
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                json.put(k, v);
            }
            bean.replaceJson("invRelationSearchPage", json);
            UserQuerySelectHelper.saveAndCache(bean, this.getPageCache());
        }
    }
}
