/*
 * Drives a list page of report schemes beside a catalog tree, both scoped to the currently chosen
 * model. Clicking a tree node stores its id in the page cache under "schemecatalogtree". setFilter
 * turns that id into a permission-filtered set of scheme ids, adding descendant catalogs when the
 * "treecheckbox" field is set, so the list shows only schemes the user may manage. Toolbar items
 * open the scheme form, delete schemes or change their status, after checking edit mutex locks
 * held by other users, while the catalog buttons add, edit, delete and reorder tree nodes. Child
 * forms report back through closedCallBack and confirm dialogs through confirmCallBack, each keyed
 * by the action id that was set when the form or dialog was opened.
 */
package kd.epm.emr.formplugin.report.scheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeHelper;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.emr.common.report.constant.IReportSchemeConstant;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LanguageUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;

/**
 * @description:编报方案列表界面插件
 */
public class ReportSchemeListPlugin extends AbstractEmrBaseListPlugin implements IReportSchemeConstant, TreeNodeClickListener {

    public static final String TOOLBAR = "toolbar";
    public static final String BTN_ADD = "btn_add";
    public static final String BTN_MODIFY = "btn_modify";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_REFRESH = "btn_refresh";

    public static final String BTN_ADDNEW = "btn_addnew";
    public static final String BTN_NMODIFY = "btn_nmodify";
    public static final String BTN_NDELETE = "btn_ndelete";
    public static final String BTN_UP = "btn_up";
    public static final String BTN_DOWN = "btn_down";

    /**
     * Button keys for which click first requires a selected model; subclasses can supply their own
     * set by overriding getCheckModelOp.
     */
    Set<String> checkModelOp = Sets.newHashSet(BTN_ADDNEW, BTN_DELETE, BTN_MODIFY, BTN_UP, BTN_DOWN);

    /**
     * After base initialization, registers this plugin as the catalog tree's node-click listener
     * so that treeNodeClick can record the clicked node and reload the list.
     */
    @Override
    public void initialize() {
        super.initialize();

        //树监听
        this.getTreeView().addTreeNodeClickListener(this);
    }

    /**
     * Runs setDefaultModel before initCatalogRoot, which reads getModelId and skips root creation
     * when no model id is set, and both before refreshPage, which builds the tree with no focused
     * node and reloads the list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultModel();
        initCatalogRoot();
        refreshPage(null);
    }

    /**
     * Toolbar items are routed to itemClick and the five catalog buttons to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        this.addClickListeners(BTN_ADDNEW, BTN_NMODIFY, BTN_NDELETE, BTN_UP, BTN_DOWN);
    }

    /**
     * Dispatches toolbar items. Adding needs a usable catalog with manage permission; modifying
     * needs exactly one selected row whose stored status is PLAN; delete and status changes stop
     * when another user holds an edit mutex on any selected scheme. Refresh rebuilds the tree,
     * keeping the cached catalog as its node id when one exists.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
                if (checkCatalog(getCatalogId())) {
                    openSchemeEditPage(null, OperationStatus.ADDNEW);
                }
                break;
            case BTN_MODIFY:

                // Both checks show the same tip text, and the short-circuit stops at the first
                // failure, so at most one tip appears.
                if (!isSelectedRows() || !isSelectedOneRow()) {
                    return;
                }
                Object selectedId = this.getSelectedRows().get(0).getPrimaryKeyValue();
                // Status is read again from the scheme entity rather than from the list row, so
                // the check uses the currently stored value.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(getRptSchemeEntity(), "status", new QFilter[]{new QFilter("id", "=", selectedId)});
                // Only PLAN schemes are opened in EDIT from this button; the hyperlink path opens
                // other statuses in VIEW mode instead of refusing them.
                if (!RptSchemeStatusEnum.PLAN.getValue().equals(dynamicObject.getString("status"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅计划状态的编报方案可修改。", "ReportSchemeListPlugin_1", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                openSchemeEditPage(IDUtils.toLong(selectedId), OperationStatus.EDIT);
                break;
            case BTN_DELETE:
                if (!isSelectedRows()) {
                    return;
                }
                //网络互斥锁校验
                if (this.checkHasMutexLock(this.getSelectedIds().toArray())) {
                    return;
                }
                //提示跟确认信息
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "ReportSchemeListPlugin_3", "epm-emr-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelete", this));
                break;
            // Both keys set ENABLE; the key is still passed on so the success message uses that
            // button's own name from getBtnName.
            case "btn_enable":
            case "btn_cancelclose":
                this.updateStatus(key, RptSchemeStatusEnum.ENABLE);
                break;
            case "btn_disable":
                this.updateStatus(key, RptSchemeStatusEnum.PLAN);
                break;
            case "btn_close":
                this.updateStatus(key, RptSchemeStatusEnum.CLOSE);
                break;
            case BTN_REFRESH:
                Long catalogId = getCatalogId();
                // Appending "" turns the Long into the string node id the tree uses; null leaves
                // no node focused.
                refreshPage(IDUtils.isNotNull(catalogId) ? catalogId + "" : null);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the catalog buttons. checkModel runs first and only blocks keys in getCheckModelOp
     * when no model is selected, so BTN_NMODIFY and BTN_NDELETE, which are not in the default set,
     * go on without that tip. Up and down share one method, with the direction taken from the key.
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control) evt.getSource()).getKey();
        if (!checkModel(itemKey)) {
            return;
        }

        switch (itemKey) {
            case BTN_ADDNEW:
            case BTN_NMODIFY:
                editCatalog(itemKey);
                break;
            case BTN_NDELETE:
                deleteCatalogShowConfirm();
                break;
            case BTN_UP:
            case BTN_DOWN:
                upAndDownCatalog(Objects.equals(itemKey, BTN_UP));
                break;
            default:
                break;
        }
    }

    /**
     * The cached node id is what getCatalogId, and through it the list filter, the catalog buttons
     * and the add-scheme check, all read later, so the list is reloaded right after it changes.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getPageCache().put("schemecatalogtree", (String) evt.getNodeId());
        this.refreshList();
    }

    /**
     * nodeId is handed to the tree build; null is used when no particular node should be kept. The
     * list reload that follows clears the row selection.
     */
    protected void refreshPage(String nodeId) {
        this.refreshTree(nodeId);
        this.refreshList();
    }

    protected void refreshTree(String nodeId) {
        ReportPermTreeHelper.buildSchemeTree(this.getTreeView(), this.getModelId(), nodeId, true);
    }

    public TreeView getTreeView() {
        return this.getView().getControl("schemecatalogtree");
    }

    protected void refreshList() {
        this.refreshList(true);
    }

    /**
     * The overload without arguments always clears the selection. Only the model condition is set
     * here; the catalog and permission condition is added in setFilter.
     */
    protected void refreshList(boolean clearSelection) {
        BillList billList = this.getBillList();
        if (clearSelection) {
            billList.clearSelection();
        }
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("model", "=", this.getModelId()));
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }


    /**
     * Limits the list to schemes in the cached catalog that the user may manage, newest first.
     * When getCatalogQFilter returns null because no catalog is cached, the filter id = -1 is
     * added so only a row with that id could match, instead of the list being left unfiltered by
     * catalog.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = this.getCatalogQFilter();
        e.setOrderBy("createtime desc");

        if (null == filter) {
            e.getQFilters().add(new QFilter("id", "=", -1));
            return;
        }
        e.getQFilters().add(filter);
    }

    /**
     * 格式化列表字段值
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // For each rendered cell, loads the scheme row for that cell's id from the cache and fills
        // two display columns. "reportdimtext" joins the dimension names of dims_entryentity with
        // "+", e.g. dimensions A, B and C give "A+B+C", and an empty entry leaves the cell
        // untouched. "bizmodeltext" shows the name of the business model or domain referenced by
        // bizmodelid. The row is loaded for every cell, including columns that are not formatted
        // here.
        super.packageData(e);
        String key = ((ColumnDesc) e.getSource()).getKey();
        long id = e.getRowData().getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id),
                getRptSchemeEntity(), "id, name, number, model.id, bizmodelid, biztype, dims_entryentity.dim");
        Long modelId = dynamicObject.getLong("model.id");

        if ("reportdimtext".equals(key)) {
            DynamicObjectCollection dims = dynamicObject.getDynamicObjectCollection("dims_entryentity");
            if (!dims.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("+");
                for (DynamicObject dim : dims) {
                    stringJoiner.add(dim.getString("dim.name"));
                }
                e.setFormatValue(stringJoiner.toString());
            }
        } else if ("bizmodeltext".equals(key)) {
            String bizmodeltext = null;
            Long bizModelId = dynamicObject.getLong("bizmodelid");
            String bizType = dynamicObject.getString("biztype");
            // Both bizmodelid and biztype must be present; otherwise the cell is set to null, just
            // as when the lookup finds nothing.
            if (IDUtils.isNotNull(bizModelId) && StringUtils.isNotEmpty(bizType)) {
                // biztype "0" selects the domain lookup and any other non-empty value the model
                // lookup. Both helpers catch KDBizException and return null, so an unknown id
                // blanks the cell instead of failing the whole list.
                if (isBusinessDomain(bizType)) {
                    BizModelDomainBean domainBean = getBizModelDomainById(bizModelId);
                    if (domainBean != null) {
                        bizmodeltext = domainBean.getNameString();
                    }
                } else {
                    BizModelBean bizModelBean = this.getBizModelById(bizModelId);
                    if (bizModelBean != null) {
                        bizmodeltext = bizModelBean.getNameString();
                    }
                }
            }
            e.setFormatValue(bizmodeltext);
        }
    }

    /**
     * True only for the exact string "0"; null or any other value gives false.
     */
    public boolean isBusinessDomain(String bizType) {
        return "0".equals(bizType);
    }

    /**
     * 监听属性汇变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A model change makes sure the new model has a root catalog and rebuilds the tree with no
        // node kept. Toggling "treecheckbox" only reloads the list, because setFilter reads it
        // through isAllChild to decide whether descendant catalogs are included.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals(this.getModelSign())) {
            //体系发生变化，则初始当前体系根节点
            initCatalogRoot();
            refreshPage(null);
        } else if (key.equals("treecheckbox")) {
            //勾选子节点
            refreshList();
        }
    }

    /**
     * 更新编报方案状态
     *
     * @param btnKey 按钮标识
     * @param status 编报方案状态
     */
    public void updateStatus(String btnKey, RptSchemeStatusEnum status) {
        // Stops silently on an empty selection and with an error when another user holds a lock.
        // Ids become a Long set, so duplicates collapse. ReportSchemeHelper.updateStatus returns
        // null on success and a message otherwise; the list is reloaded only on success, with the
        // button's localized name filled into the "%s" success text.
        if (!isSelectedRows()) {
            return;
        }
        MultiLangEnumBridge btnName = ReportSchemeHelper.getBtnName(btnKey);
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        if (this.checkHasMutexLock(this.getSelectedIds().toArray())) {
            return;
        }
        Set<Long> idSet = Arrays.stream(ids).map(IDUtils::toLong).collect(Collectors.toSet());
        String msg = ReportSchemeHelper.updateStatus(idSet, btnKey, status);
        if (msg != null) {
            this.getView().showErrorNotification(msg);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("%s成功。", "ReportSchemeListPlugin_7", "epm-emr-formplugin", btnName.loadKDString()));
            this.refreshList();
        }
    }


    /**
     * Asks the mutex service for "edit" locks on "emr_rptscheme" for the given ids, converted to
     * strings, and keeps only locks held by users other than the current one, so the user's own
     * locks never block. When at least one such lock exists, a single error names the locked
     * schemes and their holders and the method returns true. Names missing from the lookups appear
     * as empty strings. Null or empty ids return false without a query.
     */
    public boolean checkHasMutexLock(Object[] ids) {
        boolean hasLock = false;
        if (ids == null || ids.length == 0) {
            return hasLock;
        }

        List<Object> lockInfos = MutexServiceHelper
                .getLockInfo(Arrays.stream(ids).map(id -> id + "").collect(Collectors.toSet()), "emr_rptscheme", "edit");
        if (CollectionUtils.isNotEmpty(lockInfos)) {
            Long userId = UserUtils.getUserId();
            // Both lists are filled in step, so entry i of lockedSchemeIds pairs with entry i of
            // lockUserIds, and the two name lists in the message keep that order.
            List<Long> lockedSchemeIds = new ArrayList<>(16);
            List<Long> lockUserIds = new ArrayList<>(16);
            for (Object lockInfo : lockInfos) {
                // Entries that are not MutexLockDataInfo are skipped and never count as a lock.
                if (lockInfo instanceof MutexLockDataInfo) {
                    MutexLockDataInfo lockDataInfo = (MutexLockDataInfo) lockInfo;
                    if (!IDUtils.equals(lockDataInfo.getUserId(), userId)) {
                        lockedSchemeIds.add(IDUtils.toLong(lockDataInfo.getDataObjId()));
                        lockUserIds.add(IDUtils.toLong(lockDataInfo.getUserId()));
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(lockedSchemeIds)) {
                // Names are loaded for all passed ids and then picked by locked id, so only locked
                // schemes appear in the message.
                Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("emr_rptscheme", "name", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(ids))});
                List<String> lockSchemeNames = lockedSchemeIds.stream().map(id -> schemeMap.get(id) == null ? "" :  schemeMap.get(id).getString("name")).collect(Collectors.toList());
                Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "name", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(lockUserIds))});
                List<String> lockUserNames = lockUserIds.stream().map(id -> userMap.get(id) == null ? "" :  userMap.get(id).getString("name")).collect(Collectors.toList());
                this.getView().showErrorNotification(ResManager.loadKDString("编报方案%1$s已被用户%2$s锁定，如需操作请到系统管理-网络互斥中解锁。",
                        "ReportSchemeListPlugin_38", "epm-emr-formplugin", new Object[] {lockSchemeNames, lockUserNames}));
                hasLock = true;
            }
        }
        return hasLock;
    }

    /**
     * Returns null instead of propagating KDBizException from the model cache, so packageData can
     * leave the cell empty.
     */
    private BizModelBean getBizModelById(Long bizModelId) {
        try {
            return this.getModelCache().getBizModelById(bizModelId);
        } catch (KDBizException ex) {
            return null;
        }
    }

    protected BizModelDomainBean getBizModelDomainById(Long id) {
        try {
            return this.getModelCache().getBizModelDomainById(id);
        } catch (KDBizException ex) {
            return null;
        }
    }

    /**
     * Routes child-form closures by action id. Closing the scheme form always reloads the list.
     * The catalog add and edit forms show a success tip and rebuild the tree with the first
     * returned id only when the return data is a List; any other return data leaves the page
     * unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returndata = evt.getReturnData();
        String actionId = evt.getActionId();

        switch (actionId) {
            case "openSchemeEditPage":
                this.refreshList();
                break;
            case BTN_ADDNEW:
            case BTN_NMODIFY:
                if (returndata instanceof List) {
                    String msg = Objects.equals(actionId, BTN_ADDNEW) ?
                            ResManager.loadKDString("新增编报方案分类成功。", "ReportSchemeListPlugin_21", "epm-emr-formplugin", new Object[0]) :
                            ResManager.loadKDString("修改编报方案分类成功。", "ReportSchemeListPlugin_22", "epm-emr-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    // The first returned id is passed as the node id for the rebuilt tree; an
                    // empty list passes null.
                    List<Long> ids = (List<Long>) returndata;
                    refreshTree(CollectionUtils.isNotEmpty(ids) ? IDUtils.toString(ids.get(0)) : null);
                }
                break;
            default:

                break;
        }
    }


    /**
     * "confirmDelete" is the callback id used by the scheme delete in itemClick; BTN_NDELETE is
     * the id used by deleteCatalogShowConfirm. Each action runs only when the dialog result is
     * Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("confirmDelete".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            this.confirmDelete();
        } else if (BTN_NDELETE.equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            this.deleteCatalogConfirm();
            // At this point the tree's focus state still points at the deleted node, so its parent
            // id is passed on for the rebuilt tree.
            refreshPage(getCatalogParentId());
        }
    }

    /**
     * Deletes the selected schemes of the current model through ReportSchemeHelper, writes a log
     * entry when any deletions succeeded, and reports the outcome. The failure count passed on is
     * selected rows minus successes, e.g. 5 selected with 3 deleted gives 2. The list is then
     * reloaded.
     */
    private void confirmDelete() {
        EMROperationResult result = ReportSchemeHelper.deleteReportSchemes(this.getModelId(), IDUtils.toLongs(this.getSelectedRows().getPrimaryKeyValues()));
        if(CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
            this.writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(result.getSuccessPkIds().toString()));
        }
        ShowOperationMsgHelper.showOperationResultMulti(result,  ResManager.loadKDString("删除方案", "ReportSchemeListPlugin_19",
                "epm-emr-formplugin"), this.getView(), null, this.getSelectedRows().size() - result.getSuccessPkIds().size(), 5);
        this.refreshList();
    }

    /**
     * Collects the focused catalog and all its descendants from the cached tree and reads their
     * numbers before deleting, since the rows are gone afterwards, so the operation log can list
     * them. deleteCatalogShowConfirm has already refused catalogs that still hold schemes.
     */
    protected void deleteCatalogConfirm() {
        List<Long> allCatalogIds = this.getCatalogIdsWithChild(true);
        List<String> numbers = getEntityDataNumber(getRptSchemeCatalog(), allCatalogIds.toArray());
        this.deleteCatalog(this.getRptSchemeCatalog(), allCatalogIds);
        getView().showSuccessNotification(ResManager.loadKDString("删除编报方案分类成功。", "ReportSchemeListPlugin_30", "epm-emr-formplugin"));
        OperationLogUtil.writeLog(this.getBizAppId(), this.getRptSchemeCatalog(), OperationTypeEnum.DELETE,
                getOpDescriotionByNumber(numbers), this.getModelId());
    }

    /**
     * Deletes all given catalog rows in one transaction. The first id is checked against the
     * database: if it no longer exists nothing is deleted, and if its parent is itself in the list
     * a KDBizException is thrown before anything is deleted. An empty or null-checked empty list
     * returns at once.
     */
    public void deleteCatalog(String entityNumber, List<Long> delCatalogIds) {
        if (CollectionUtils.isEmpty(delCatalogIds)) {
            return;
        }
        Long catalogId = delCatalogIds.get(0);
        //查父节点，父节点不能在删除集合中
        QFilter filter = new QFilter("id", "=", catalogId);
        DynamicObject catalog = QueryServiceHelper.queryOne(entityNumber, "parent", filter.toArray());
        if (null == catalog) {
            return;
        }
        Long newCatalogId = catalog.getLong("parent");
        if(delCatalogIds.contains(newCatalogId)) {
            throw new KDBizException(ResManager.loadKDString("新分类ID存在于删除ID集合中。", "ReportSchemeListPlugin_32", "epm-emr-formplugin"));
        }
        // TX.required joins a running transaction or opens one named "deleteCatalog"; any
        // exception marks it for rollback and is rethrown, so no partial deletion is committed,
        // and try-with-resources closes the handle on every path.
        try (TXHandle required = TX.required("deleteCatalog")) {
            try {
                filter = new QFilter("id", "in", delCatalogIds);
                DeleteServiceHelper.delete(entityNumber, filter.toArray());
            } catch (Exception ex) {
                required.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Opens the scheme's own form in EDIT mode only when its stored status is PLAN, otherwise in
     * VIEW mode, and cancels the default hyperlink handling so the list's standard form does not
     * also open.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Long schemeId = IDUtils.toLong(((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue());
        // 控制是否可编辑,如果是计划状态方案则可以编辑，否则不可以编辑
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, getRptSchemeEntity(), "status");
        OperationStatus operationStatus = RptSchemeStatusEnum.PLAN.getValue().equals(schemeObj.getString("status"))? OperationStatus.EDIT : OperationStatus.VIEW;
        openSchemeEditPage(schemeId, operationStatus);
        args.setCancel(true);
    }

    /**
     * Opens the scheme form in a new main tab. A null schemeId means a new scheme; an existing one
     * needs manage permission, and an EDIT request tries to take the "edit" mutex on it. When
     * requestMutex returns a message, the lock could not be taken, so the form is downgraded to
     * VIEW and the message is passed as "lockMsg". Model id, catalog entity and the cached catalog
     * id go along as custom params, and closing the form calls closedCallBack with
     * "openSchemeEditPage".
     */
    public void openSchemeEditPage(Long schemeId, OperationStatus operationStatus) {
        Long modelId = this.getModelId();
        String lockMsg = null;
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_10", "epm-emr-formplugin", new Object[0]));
            return;
        }
        if (IDUtils.isNotNull(schemeId)) {
            if (!hasSchemeManagerPerm(schemeId)) {
                return;
            }
            if (operationStatus == OperationStatus.EDIT) {
                Optional<String> require = MutexServiceHelper.requestMutex(schemeId + "", "emr_rptscheme", "edit");
                if (require.isPresent()) {
                    operationStatus = OperationStatus.VIEW;
                    lockMsg = require.get();
                }
            }
        }


        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins entity, this list's page id and the scheme id, so the same scheme
        // opened from this page always gets the same page id; for a new scheme the suffix is
        // "null".
        showParameter.setPageId(getRptSchemeEntity() + getView().getPageId() + schemeId);
        showParameter.setFormId(getRptSchemeEntity());
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("lockMsg", lockMsg);
        showParameter.setCustomParam("KEY_REPORTSCHEME_CATALOG_ENTITY", getRptSchemeCatalog());
        showParameter.setCustomParam("KEY_REPORTSCHEME_CATALOG_ID", getCatalogId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "openSchemeEditPage");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        if (IDUtils.isNotNull(schemeId)) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, getRptSchemeEntity(), "name");
            if (schemeObj != null) {
                String caption = ResManager.loadKDString("编报方案：%s", "ReportSchemeListPlugin_37", "epm-emr-formplugin",
                        schemeObj.getString("name"));
                showParameter.setCaption(caption);
            }
        }
        showParameter.setStatus(operationStatus);
        if (IDUtils.isNotNull(schemeId)) {
            showParameter.setPkId(schemeId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Overridable entity number; checkHasMutexLock and the mutex request in openSchemeEditPage use
     * the literal "emr_rptscheme" instead of this method.
     */
    protected String getRptSchemeEntity() {
        return "emr_rptscheme";
    }

    /**
     * Delegates to the base-class check, passing the scheme-specific tip.
     */
    protected boolean isSelectedRows() {
        return this.isSelectedRows(ResManager.loadKDString("请选择一个编报方案。", "ReportSchemeListPlugin_11", "epm-emr-formplugin", new Object[0]));
    }

    protected boolean isSelectedOneRow() {
        return this.isSelectedOneRow(ResManager.loadKDString("请选择一个编报方案。", "ReportSchemeListPlugin_11", "epm-emr-formplugin", new Object[0]));
    }

    /**
     * 获取编报方案分类实体
     *
     * @return 编报方案分类实体
     */
    protected String getRptSchemeCatalog() {
        return "emr_reportschemecatalog";
    }

    /**
     * 是否选中子节点
     */
    protected boolean isAllChild() {
        // Reads the checkbox that decides whether descendant catalogs are included in the list
        // filter and in getCatalogQFilter.
        Boolean isallchild = (Boolean) this.getModel().getValue("treecheckbox");
        return isallchild;
    }

    /**
     * 初始化编报方案分类树根节点
     */
    protected void initCatalogRoot() {
        createCatalogRoot(getRptSchemeCatalog(), getModelId());
    }

    /**
     * 创建分类根节点
     *
     * @param entityNumber 编报方案分类实体唯一标识
     * @param modelId      模型id
     */
    public void createCatalogRoot(String entityNumber, Long modelId) {
        // Makes sure a model has catalog rows by creating a root when none exists for it. A
        // distributed lock keyed by entity and model serializes the check-then-save, so two pages
        // opening together cannot both insert a root; when tryLock(5000) fails a "system busy"
        // KDBizException is thrown. Existence is tested by model only, so any catalog row of the
        // model prevents creation. Null model id or empty entity returns without action.
        if (IDUtils.isNull(modelId) || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        String lockKey = String.join("_", entityNumber, IDUtils.toString(modelId));
        try (DLock lock = DLock.create("epbs/createCatalogRoot/" + lockKey)) {
            if (!lock.tryLock(5000)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ReportSchemeListPlugin_33", "epm-emr-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("model", "=", modelId);
            if (!QueryServiceHelper.exists(entityNumber, filter.toArray())) {
                SaveServiceHelper.save(new DynamicObject[] { createCatalogRootDyn(entityNumber, modelId) });
            }
        }
    }

    /**
     * 获取新的根节点动态模型对象
     *
     * @param entityNumber 动态实体
     * @param modelId      所属体系id
     */
    public DynamicObject createCatalogRootDyn(String entityNumber, Long modelId) {
        // Builds an unsaved root catalog row for the model. One freshly generated global id serves
        // as both id and masterid; number and longnumber are "root", the name is the localized
        // catalog label, level is "1" and isleaf "1", and the creator is the current request user.
        // createCatalogRoot saves it.
        DynamicObject newCatalogRoot = ORM.create().newDynamicObject(entityNumber);
        Long rootId = DBServiceHelper.genGlobalLongId();
        newCatalogRoot.set("id", rootId);
        newCatalogRoot.set("model", modelId);
        newCatalogRoot.set("number", "root");
        newCatalogRoot.set("longnumber", "root");
        MultiLangEnumBridge name = new MultiLangEnumBridge(ResManager.loadKDString("方案分类", "ReportSchemeListPlugin_20", "epm-emr-formplugin", new Object[0]),
                "ReportSchemeListPlugin_20", "epm-emr-business");
        newCatalogRoot.set("name", LanguageUtil.getValue(name.getDescription(), name.getResourceID(), name.getSystemType()));
        newCatalogRoot.set("status", "C");
        newCatalogRoot.set("enable", "1");
        newCatalogRoot.set("level", "1");
        newCatalogRoot.set("isleaf", "1");
        newCatalogRoot.set("catalogtype", "0");
        newCatalogRoot.set("masterid", rootId);
        newCatalogRoot.set("creator", RequestContext.get().getCurrUserId());
        return newCatalogRoot;
    }

    /**
     * 操作前是否先选择模型
     *
     * @param itemkey 按钮标识
     */
    protected boolean checkModel(String itemkey) {
        // Returns false with a tip only when no model is selected and the key needs one; every
        // other key passes.
        boolean hasModel = IDUtils.isNotNull(this.getModelId());
        if (!hasModel && this.getCheckModelOp().contains(itemkey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractTemplateListPlugin_5", "epm-emr-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }
    /**
     * 检查模型必录校验
     */
    protected Set<String> getCheckModelOp() {
        return checkModelOp;
    }

    /**
     * 是否根节点
     *
     * @return true:是根节点
     */
    protected boolean isRootCatalog() {
        // getCatalogParentId returns null when no node has focus, so that case is treated the same
        // way as a focused node without a parent and counts as root.
        if (IDUtils.isNull(IDUtils.toLong(this.getCatalogParentId()))) {
            return true;
        }
        return false;
    }

    protected String getCatalogParentId() {
        // Reads the focused node from the tree's stored state and returns its "parentid" entry.
        Map<String, Object> node = this.getTreeView().getTreeState().getFocusNode();
        return MapUtils.isNotEmpty(node) ? (String) node.get("parentid") : null;
    }

    /**
     * 编辑节点
     *
     * @param itemKey 事件key
     */
    protected void editCatalog(String itemKey) {
        // The root node can have catalogs added under it but cannot be modified. Manage permission
        // is checked on the focused catalog in both cases. For a new catalog pkId is null and the
        // focused catalog id is passed as the "parent" param through the consumer; for an edit the
        // focused id becomes the pkId. The button key becomes the action id that closedCallBack
        // uses to pick the success text.
        boolean isAddNew = Objects.equals(itemKey, BTN_ADDNEW);
        if (!isAddNew && isRootCatalog()) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。",
                    "AbstractTemplateListPlugin_12",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        if (!hasCategoryManagerPerm(getCatalogId())) {
            return;
        }

        Long pkId = !isAddNew ? getCatalogId() : null;
        openCatalogPage(itemKey, null, getRptSchemeCatalog(), pkId, this.getModelId(), formShowParameter -> {
            if (isAddNew) {
                formShowParameter.setCustomParam("parent", getCatalogId());
            }
        });
    }

    /**
     * 打开分类页面
     *
     * @param actionId           节点动作标识
     * @param caption            标题
     * @param entityNumber       实体标识
     * @param pkId               节点id 可选
     * @param modelId            所属模型
     * @param formShowParameters 参数
     */
    private void openCatalogPage(String actionId, String caption, String entityNumber, Long pkId, Long modelId, Consumer<BillShowParameter> formShowParameters) {
        // Opens the entity form modally over this page. A close callback is set only for a
        // non-empty actionId; without one, closedCallBack is not called for that form. A pkId
        // switches the form to EDIT. The consumer runs last, so its settings override the earlier
        // ones.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setParentPageId(this.getPlugin().getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }
        //回调函数
        if (StringUtils.isNotEmpty(actionId)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), actionId));
        }
        //实体或者单据编码
        formShowParameter.setFormId(entityNumber);
        //模型
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        if (IDUtils.isNotNull(pkId)) {
            formShowParameter.setPkId(pkId);
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        if (null != formShowParameters) {
            formShowParameters.accept(formShowParameter);
        }
        this.getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 获取目录id
     */
    protected Long getCatalogId() {
        // Reads the node id stored by treeNodeClick; before any click the cache holds no entry for
        // this key.
        String catalog = this.getPageCache().get("schemecatalogtree");
        return IDUtils.toLong(catalog);
    }

    /**
     * 检查编报方案分类的管理权限
     *
     * @param cateId 编报方案分类ID
     */
    protected boolean hasCategoryManagerPerm(Long cateId) {
        // Asks the permission helper which of the single catalog id remain under manage permission
        // for the model; an empty result shows a tip and returns false.
        if (BizDataPermHelper.getLeftCatalogs(ReportPermTreeHelper.getReportSchemePermContext(getModelId(), DataPermTypeEnum.MANAGE),
                Collections.singletonList(cateId)).isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前编报方案分类的管理权。", "ReportSchemeListPlugin_34", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 是否存在方案管理权
     *
     * @param schemeId 编报方案ID
     */
    protected boolean hasSchemeManagerPerm(Long schemeId) {
        // Same test for one scheme: an empty result from getSchemesWithPerm shows a tip and
        // returns false.
        if (CollectionUtils.isEmpty(ReportPermTreeHelper.getSchemesWithPerm(getModelId(), DataPermTypeEnum.MANAGE, Collections.singletonList(schemeId)))) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前编报方案的管理权。", "ReportSchemeListPlugin_35", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取所有编报方案分类id
     *
     * @param containSelf 是否包含自身
     */
    protected List<Long> getCatalogIdsWithChild(boolean containSelf) {
        // Works on the cached tree rather than the database: finds the focused catalog's node and
        // collects its descendant ids, adding its own when containSelf is true. A cached catalog
        // id is required, since toString is called on it.
        TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(this.getTreeView()).getTreeNode(this.getCatalogId().toString());
        List<String> allNodeIds = AbstractTreeBuilder.getAllChildNodeIds(treeNode, containSelf);
        return IDUtils.toLongs(allNodeIds);
    }

    /**
     * 删除节点显示提示
     */
    protected void deleteCatalogShowConfirm() {
        // Refuses the root, then refuses when any scheme refers through "reportschemecatalog" to
        // the catalog or one of its descendants, then checks manage permission, and only then asks
        // for confirmation; the deletion runs in confirmCallBack under BTN_NDELETE.
        if (isRootCatalog()) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ReportSchemeListPlugin_23", "epm-emr-formplugin", new Object[0]));
            return;
        }
        List<Long> allCatalogIds = this.getCatalogIdsWithChild(true);
        if (QueryServiceHelper.exists(getRptSchemeEntity(), new QFilter("reportschemecatalog", "in", allCatalogIds).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类下存在编报方案不允许删除分类，请移动编报方案后再操作。", "ReportSchemeListPlugin_24", "epm-emr-formplugin"));
            return;
        }
        if (!hasCategoryManagerPerm(getCatalogId())) {
            return;
        }
        String msg = ResManager.loadKDString("是否删除编报方案分类？", "ReportSchemeListPlugin_25", "epm-emr-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_NDELETE, this));
    }

    /**
     * 检查分类
     *
     * @param catalogId 分类ID
     * @return true:有权限
     */
    protected boolean checkCatalog(Long catalogId) {
        // A missing catalog id is accepted only when the focused node counts as root; in every
        // other case the result is the manage-permission check on the given id.
        if (IDUtils.isNull(catalogId) && !isRootCatalog()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条编报方案分类。", "ReportSchemeListPlugin_26", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 检查编报方案分类的权限
        return hasCategoryManagerPerm(catalogId);
    }

    /**
     * 上下移动分类
     *
     * @param isUp true:上移，否则下移
     */
    protected void upAndDownCatalog(boolean isUp) {
        // Reorders a catalog among its siblings as held in the cached tree. The move needs a
        // parent found in the tree with more than one child; the first child cannot move up and
        // the last cannot move down. With siblings [A, B, C], moving B up swaps it with A and
        // moving B down swaps it with C. The sequences are swapped in the database, then the tree
        // is rebuilt with the moved node's id and the move is logged. A node without a parent id
        // falls through to the "only one child" tip.
        Long catalogId = getCatalogId();
        if (!checkCatalog(catalogId)) {
            return;
        }
        String selectNodeId = IDUtils.toString(catalogId);
        TreeNode rootNode = AbstractTreeBuilder.getRootWithCache(this.getTreeView());
        TreeNode selectNode = rootNode.getTreeNode(selectNodeId);
        // An id that is not in the cached tree ends the move without any message.
        if (selectNode == null) {
            return;
        }
        TreeNode parentNode;
        if (!StringUtils.isEmpty(selectNode.getParentid()) && null !=
                (parentNode = rootNode.getTreeNode(selectNode.getParentid())) &&
                parentNode.getChildren().size() != 1) {
            List<TreeNode> brothers = parentNode.getChildren();
            int index = brothers.indexOf(selectNode);
            if (isUp && index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该编报方案分类已是当前父节点的最顶层，不能上移。", "ReportSchemeListPlugin_28", "epm-emr-formplugin", new Object[0]));
                return;
            } else if (!isUp && index == brothers.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该编报方案分类已是当前父节点的最下层，不能下移。", "ReportSchemeListPlugin_29", "epm-emr-formplugin", new Object[0]));
                return;
            }
            String swapNodeId = brothers.get(isUp ? index - 1 : index + 1).getId();
            this.swapCatalogSeq(getRptSchemeCatalog(), IDUtils.toLong(selectNodeId), IDUtils.toLong(swapNodeId));
            refreshTree(selectNodeId);
            this.writeLog(getRptSchemeCatalog(), isUp ? OperationTypeEnum.UP : OperationTypeEnum.DOWN, catalogId);
            return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("该编报方案分类的父节点只有一个下级节点，不能上移下移。", "ReportSchemeListPlugin_36", "epm-emr-formplugin", new Object[0]));

    }

    /**
     * 分类顺序交换
     *
     * @param entityNumber 实体标识
     * @param catalogId    分类ID1
     * @param swapCatalogId 分类ID2
     */
    public void swapCatalogSeq(String entityNumber, Long catalogId, Long swapCatalogId) {
        // Loads both rows and swaps their "sequence" values in one save, e.g. 3 and 4 become 4 and
        // 3. When the ids are equal or a row is missing, fewer than two rows come back and nothing
        // changes.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "sequence", new QFilter("id", "in", Sets.newHashSet(catalogId, swapCatalogId)).toArray());
        if (dyns.length == 2) {
            Integer swapSeq0 = dyns[0].getInt("sequence");
            Integer swapSeq1 = dyns[1].getInt("sequence");
            dyns[0].set("sequence", swapSeq1);
            dyns[1].set("sequence", swapSeq0);
            SaveServiceHelper.save(dyns);
        }
    }

    /**
     * 获取设置的过滤条件
     */
    protected QFilter getCatalogQFilter() {
        // Returns null when no catalog is cached, which setFilter turns into an empty list.
        // Otherwise the focused catalog, or with the checkbox set the catalog plus all its
        // descendants, is passed to BizDataPermHelper with the model's manage-permission context,
        // and the ids it returns become an "id in" filter on schemes.
        Long catalogId = this.getCatalogId();
        if (IDUtils.isNull(catalogId)) {
            return null;
        }
        Collection<Long> cateids = Collections.singletonList(catalogId);
        if (this.isAllChild()) {
            cateids = this.getCatalogIdsWithChild(true);
        }
        Collection<Long> ids = BizDataPermHelper.getRightListsWithCatalog(
                ReportPermTreeHelper.getReportSchemePermContext(this.getModelId(), DataPermTypeEnum.MANAGE), cateids
        );
        return new QFilter("id", "in", ids);
    }

}
