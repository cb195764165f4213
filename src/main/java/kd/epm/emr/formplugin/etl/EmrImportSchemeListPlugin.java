/*
 * Drives the import-scheme list page. A category tree on the left and a scheme list on the right
 * are both scoped to a "modelId;domainId" biz key. The list filter combines that key, the data
 * models picked in an F7 (kept as a JSON id set in the page cache), a number search and the
 * focused category, with its descendants when include-sub is on. Toolbar operations run after the
 * framework operation succeeds: enable, disable and delete re-run the named operation on the
 * selected rows, while new, copy and hyperlinks open the scheme editor in a tab. Category add,
 * edit and delete go through modal forms or a confirm dialog, then rebuild the tree. Rebuild the
 * tree before refreshing the list, because setFilter reads the focused node from the tree state or
 * from the cached FOCUS_NODE_ID.
 */
package kd.epm.emr.formplugin.etl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.importscheme.ImportSchemeConstant;
import kd.epm.emr.business.importscheme.ImportSchemeHelper;
import kd.epm.emr.business.model.f7.EmrDataModelF7Parameter;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.importscheme.f7.NewDataModelF7Utils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

/**
 * List plugin that builds on helpers inherited from EmrEtlTaskCommonPlugin, such as getValue,
 * checkNotNull, getMetaDataEntity, showForm and getBillList, to manage schemes and their category
 * tree.
 */
public class EmrImportSchemeListPlugin extends EmrEtlTaskCommonPlugin {
    public static final String SNUMBER = "snumber";
    public static final String DATAMODEL = "datamodel";
    private static final String SEARCH = "searchap";
    private static final String CATALOG_ADD = "catalog_add";
    private static final String CATALOG_MODIFY = "catalog_modify";
    private static final String CATALOG_DELETE = "catalog_delete";
    private static final String CATALOG_DELETE_BACK = "catalog_delete_back";
    private static final String CATEGORY = "category";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PARENT = "parent";
    private static final String CREATE_TIME = "createtime";
    /**
     * Page-cache key for the last focused tree node id. refresh writes it, and getFocusNode reads
     * it back when the tree state reports no focus node.
     */
    public static final String FOCUS_NODE_ID = "FocusNodeId";
    private static final String IS_INCLUDE_SUB = "isincludesub";
    private static final String TREEVIEWAP = "treeviewap";
    private static final String IMPORT_START = "importstart";
    private static final String IMPORT_LOG = "importlog";
    /**
     * Page-cache key for the JSON-serialised set of data-model ids chosen in the F7.
     * closedCallBack writes it; click reads it to preselect rows and setFilter reads it to filter.
     * It is removed whenever the model or domain changes, or the data-model field is cleared or
     * reset.
     */
    private static final String DATAMODELF7KEY_CACHE = "datamodelf7key_cache";
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        TreeView tv = (TreeView) getView().getControl(TREEVIEWAP);
        // A category click must refresh the list so setFilter re-reads the new focus node.
        // Clearing the selection stops later operations from acting on rows hidden by the new
        // category.
        tv.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                billList.refresh();
                billList.clearSelection();
            }
        });
        // setFilter is registered here, so every list refresh rebuilds its filters from the
        // current page values.
        billList.addSetFilterListener(this::setFilter);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(DATAMODEL);
        TreeView tree = getControl(TREEVIEWAP);
        Search search = getControl(SEARCH);
        // Pressing enter in the search box searches the loaded tree nodes for the typed text; it
        // does not query the database.
        search.addEnterListener(event -> new TreeSearchHelper(tree, event.getText()).search());
        addClickListeners(CATALOG_ADD,CATALOG_MODIFY,CATALOG_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Passing null makes refresh keep whatever node the tree state already has focused, so the
        // tree and list are populated as soon as the page opens.
        refresh(null);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // checkNotNull is evaluated once for every click. Only query and datamodel act on the
        // result here; reset and the catalog add and modify paths call it again themselves.
        boolean passed = checkNotNull();
        switch(c.getKey().toLowerCase()) {
            case "reset":
                resetData();
                break;
            case "query":
                if (!passed) {
                    return;
                }
                refreshBillList();
                break;
            case CATALOG_ADD:
                openCatalogPage(OperationStatus.ADDNEW);
                break;
            case CATALOG_MODIFY:
                openCatalogPage(OperationStatus.EDIT);
                break;
            case CATALOG_DELETE:
                TreeView tv = (TreeView) getView().getControl(TREEVIEWAP);
                // Rejects a missing focus node and the tree's synthetic node with id "root". The
                // node's display text is kept for the confirm prompt.
                Object nodeName = Optional.ofNullable(tv.getTreeState().getFocusNode())
                        .filter(id -> !"root".equals(id.get(ID)))
                        .map(map -> map.get("text"))
                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("请选择具体分类节点。", "EmrImportSchemeListPlugin_8", "epm-emr-formplugin", new Object[0])));
                // This second check looks up the persisted record, so a category stored with
                // number "root" is also refused even when its id is numeric.
                if (isRoot()) {
                    throw new KDBizException(ResManager.loadKDString("根节点不能删除。", "EmrImportSchemeListPlugin_9", "epm-emr-formplugin", new Object[0]));
                }
                // Nothing is deleted yet; catalogDelete runs only when the confirm dialog returns
                // Yes under the CATALOG_DELETE_BACK callback id.
                getView().showConfirm(String.format(ResManager.loadKDString("分类%1$s下的模板将会被移动到其直接上级分类上，是否继续删除？", "EmrImportSchemeListPlugin_10", "epm-emr-formplugin", new Object[0]), nodeName),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CATALOG_DELETE_BACK, this));
                break;
            case DATAMODEL:
                if (!passed) {
                    return;
                }
                Object domainId = getValue("domain_id");
                Object modelId = getValue("model_id");
                EmrDataModelF7Parameter f7BaseDataParam = new EmrDataModelF7Parameter();
                // The F7 is scoped by the current model id, and the domain id is passed as the
                // data model id. Both are parsed as longs from the page values.
                f7BaseDataParam.setModelId(Long.parseLong(modelId.toString()));
                f7BaseDataParam.setDatamodelId(Long.parseLong(domainId.toString()));
                f7BaseDataParam.setMustSelected(false);
                // Reopening the F7 preselects the ids chosen last time, which are read back from
                // the page cache.
                String dataModelStr = getPageCache().get(DATAMODELF7KEY_CACHE);
                if (!StringUtils.isBlank(dataModelStr)) {
                    Set<Long> checkNodes = SerializationUtils.fromJsonString(dataModelStr, Set.class);
                    f7BaseDataParam.setSelectIds(checkNodes);
                }
                // The selection comes back to closedCallBack under the action id "datamodelf7key".
                NewDataModelF7Utils.openF7(getView(), f7BaseDataParam, new CloseCallBack(this, "datamodelf7key"));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any other callback id, or a No or Cancel result, leaves the category tree untouched.
        if (CATALOG_DELETE_BACK.equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes == event.getResult()) {
                catalogDelete();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Null ids become "" so the biz string never contains "null". For example, model 12 and
        // domain 34 give "12;34".
        Object domainId = getValue("domain_id") == null ? "" : getValue("domain_id");
        Object modelId = getValue("model_id") == null ? "" : getValue("model_id");
        StringBuilder bizBuilder = new StringBuilder();
        bizBuilder.append(modelId);
        bizBuilder.append(";");
        bizBuilder.append(domainId);
        // A blank or zero domain gives no biz filter at all; the list is restricted to id 0
        // instead.
        if (domainId != null && !StringUtils.isBlank(domainId.toString()) && Long.parseLong(domainId.toString()) != 0L) {
            QFilter filter = new QFilter("biz", "=", bizBuilder.toString());
            e.getQFilters().add(filter);
        } else {
            QFilter filter = new QFilter("id", "=", 0L);
            e.getQFilters().add(filter);
        }
        String dataModelStr = getPageCache().get(DATAMODELF7KEY_CACHE);
        if (!StringUtils.isBlank(dataModelStr)) {
            Set<Long> checkNodes = SerializationUtils.fromJsonString(dataModelStr, Set.class);
            // An empty cached set adds no data-model filter, so all data models pass.
            if ((checkNodes != null) && (checkNodes.size() > 0)) {
                QFilter filter = new QFilter("datamodel", "in", checkNodes);
                e.getQFilters().add(filter);
            }
        }
        if (getModel().getValue(SNUMBER) != null) {
            String snumber = getModel().getValue(SNUMBER).toString();
            if (!StringUtils.isBlank(snumber)) {
                // Contains-match on the scheme number: typing 01 builds the pattern %01%.
                QFilter filter = new QFilter("number", "like", "%" + snumber + "%");
                e.getQFilters().add(filter);
            }
        }
        String nodeId = getFocusNode().item2;
        if (nodeId == null || "root".equals(nodeId)) {
            // With no focus node or the root focused, the always-false condition 1 != 1 keeps the
            // list empty until a real category is chosen.
            e.getQFilters().add(new QFilter("1", "!=", 1));
        } else {
            String entityName = getMetaDataEntity(getView(), getTreeBaseEntityId());
            // The category set is the focused id alone or the id plus all descendants, depending
            // on the include-sub field.
            Set<Long> ids = queryAllSonOfFocusNode(entityName, nodeId);
            e.getQFilters().add(new QFilter(CATEGORY, "in", ids));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        BillList billList = (BillList) getView().getControl("billlistap");
        // The selection is read before the switch. IMPORT_START and delete-style cases depend on
        // it; new, refresh and import log do not.
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        EntityType billEntityType = getBillEntityType();
        OperateOption option = OperateOption.create();
        // This option variable travels with each executeOperate call below.
        option.setVariableValue("ishasright", String.valueOf(true));
        switch (operateKey) {
            // 刷新
            case "refresh":
                refreshBillList();
                break;
            // 新增
            case "new":
                addImportScheme("",true,false,operateKey,"");
                break;
            // 复制
            case "copy":
                actionCopy();
                break;
            case "enable":
                // Enable, disable and delete share one pattern: require a selection, re-execute
                // the named operation on the list's entity, show the detailed result on failure,
                // otherwise toast success and refresh the list.
                if (selectedIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EmrImportSchemeListPlugin_5", "epm-emr-formplugin", new Object[0]));
                    break;
                }else {
                    OperationResult result = OperationServiceHelper.executeOperate("enable", getMetaDataEntity(getView(),
                            billEntityType.getName()), selectedIds, option);
                    if (!result.isSuccess()) {
                        OperationResultUtil.showOperationResult(ResManager.loadKDString("启用失败：", "EmrImportSchemeListPlugin_6", "epm-emr-formplugin", new Object[0]),result , getPageCache(), getView(), null);
                        break;
                    }
                    // The row count is passed to String.format, but it only appears in messages
                    // that contain a placeholder.
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("启用成功。", "EmrImportSchemeListPlugin_14", "epm-emr-formplugin", new Object[0]),selectedIds.length));
                    refreshBillList();
                }
                break;
            case "disable":
                if (selectedIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EmrImportSchemeListPlugin_5", "epm-emr-formplugin", new Object[0]));
                    break;
                } else {
                    OperationResult result = OperationServiceHelper.executeOperate("disable", getMetaDataEntity(getView(),
                            billEntityType.getName()), selectedIds, option);
                    if (!result.isSuccess()) {
                        OperationResultUtil.showOperationResult(ResManager.loadKDString("禁用失败：", "EmrImportSchemeListPlugin_7", "epm-emr-formplugin", new Object[0]),result , getPageCache(), getView(), null);
                        break;
                    }
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。", "EmrImportSchemeListPlugin_15", "epm-emr-formplugin", new Object[0]),selectedIds.length));
                    refreshBillList();
                }

                break;
            case "delete":
                if (selectedIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EmrImportSchemeListPlugin_5", "epm-emr-formplugin", new Object[0]));
                    break;
                } else {
                    OperationResult result = OperationServiceHelper.executeOperate("delete", getMetaDataEntity(getView(),
                            billEntityType.getName()), selectedIds, option);
                    if (!result.isSuccess()) {
                        OperationResultUtil.showOperationResult(ResManager.loadKDString("删除失败：", "EmrImportSchemeListPlugin_12", "epm-emr-formplugin", new Object[0]),result , getPageCache(), getView(), null);
                        break;
                    }
                    // The count fills %s; deleting three rows reports 3 in the message.
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据。", "EmrImportSchemeListPlugin_13", "epm-emr-formplugin", new Object[0]),selectedIds.length));
                    refreshBillList();
                }
                break;
            case IMPORT_START:
                // Import start needs exactly one selected scheme. Zero or several rows both give
                // the same tip.
                if (selectedIds == null || selectedIds.length != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条要数据导入的方案。", "EmrImportSchemeListPlugin_16", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                Object focusRowPkId = selectedIds[0];
                // The selected row must exist in epdm_importscheme with bill status B. Other
                // statuses are reported as "not enabled".
                QFBuilder qf = new QFBuilder(ID, "=", focusRowPkId).and("billstatus", "=", ImportSchemeConstant.BillStatus.B.name());
                if (!QueryServiceHelper.exists("epdm_importscheme", qf.toArray())) {
                    getView().showTipNotification(ResManager.loadKDString("请选择已启用的方案。", "EmrImportSchemeListPlugin_17", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // The import-start dialog is opened modally with the scheme id and the source tag
                // "emr".
                showParameter.setCustomParam("importscheme", focusRowPkId);
                showParameter.setFormId("epdm_importstart");
                showParameter.setCustomParam("source","emr");
                showParameter.getOpenStyle().setShowType (ShowType.Modal);
                getView().showForm(showParameter);
                break;
            case IMPORT_LOG:
                // The import-log list opens in a 960 by 580 pixel modal. selectedSchemeIds decides
                // which schemes it is limited to.
                ListShowParameter para = new ListShowParameter();
                para.setBillFormId("epdm_importlog");
                para.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960px");
                css.setHeight("580px");
                para.getOpenStyle().setInlineStyleCss(css);
                selectedSchemeIds(para);
                getView().showForm(para);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        if (IS_INCLUDE_SUB.equals(property.getName()) || "model".equals(property.getName())|| "domain".equals(property.getName())) {
            // A model or domain change also empties the data-model field and its cached ids, since
            // those ids were picked for the previous model.
            if ("model".equals(property.getName()) || "domain".equals(property.getName())) {
                getModel().setValue(DATAMODEL, "");
                getPageCache().remove(DATAMODELF7KEY_CACHE);
            }
            refresh(null);
        } else if(DATAMODEL.equals(property.getName())) {
            // Only the first change-set entry is read. Clearing the field by hand drops the cache,
            // so setFilter stops filtering by data model.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue) || StringUtils.isBlank(newValue.toString())) {
                getModel().setValue(DATAMODEL, "");
                getPageCache().remove(DATAMODELF7KEY_CACHE);
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("refresh_back".equals(actionId)) {
            refresh(null);
        } else if ("new".equals(actionId) || "copy".equals(actionId)) {
            refreshBillList();
        }
        if ("datamodelf7key".equals(actionId)) {
            Object returnDataStr = event.getReturnData();
            if (returnDataStr == null) {
                return;
            }
            Map<String, SelectedBaseData> returnData = (Map<String, SelectedBaseData>) returnDataStr;
            // An empty F7 result clears both the shown names and the cached ids.
            if (returnData == null || returnData.isEmpty()){
                getModel().setValue(DATAMODEL, "");
                getPageCache().remove(DATAMODELF7KEY_CACHE);
                return;
            }
            Set<String> keySet = returnData.keySet();
            Set<Long> idSet = Sets.newHashSetWithExpectedSize(keySet.size());
            Collection<SelectedBaseData> values = returnData.values();
            StringBuilder nameBuilder = new StringBuilder();
            // Each selected item adds its name and a comma to the label and its id to the set. For
            // example, A and B give "A,B," with ids {1,2}.
            values.forEach(c -> {
                nameBuilder.append(c.getName()).append(",");
                idSet.add(c.getId());
            });
            String nameStr = nameBuilder.toString();
            if (!StringUtils.isEmpty(nameStr)) {
                // The trailing comma is cut, so "A,B," becomes "A,B". A one-character string is
                // kept as it is.
                if (nameStr.length() > 1) {
                    getModel().setValue(DATAMODEL, nameStr.substring(0, nameStr.length() - 1));
                } else{
                    getModel().setValue(DATAMODEL, nameStr);
                }
            } else {
                getModel().setValue(DATAMODEL, "");
                getPageCache().remove(DATAMODELF7KEY_CACHE);
            }
            // The id set is cached as JSON for setFilter and for preselection the next time the F7
            // opens.
            getPageCache().put(DATAMODELF7KEY_CACHE, SerializationUtils.toJsonString(idSet));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        if("attachment_name".equals(hyperLinkClickEvent.getFieldName()) ) {
            String fullUrl = ImportSchemeHelper.queryFullUrlById(pkId);
            getView().download(fullUrl);
        } else {
            String appPkId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
            // Editing requires the current model's permission check against this list form and a
            // fixed permission item id. Without it an error is shown and nothing opens.
            boolean permission = ModelPermHelper.checkPermission(getModelId(),appPkId, "emr_importschemelist", "4G1LTFXDHTS1");
            if (!permission) {
                getView().showErrorNotification(ResManager.loadKDString("无“数据导入”的“修改”权限，请联系管理员。", "EmrImportSchemeListPlugin_18", "epm-emr-formplugin", new Object[0]));
                return;
            }
            // The "new" action id is used so that closing the editor refreshes the list through
            // closedCallBack.
            addImportScheme(pkId.toString(),false,false,"new","");
        }
    }
    /**
     * Clears the number and data-model conditions and the cached ids. The list is refreshed only
     * if checkNotNull passes.
     */
    private void resetData() {
        getModel().setValue(SNUMBER, null);
        getModel().setValue(DATAMODEL, null);
        getPageCache().remove(DATAMODELF7KEY_CACHE);
        boolean passed = checkNotNull();
        if (!passed) {
            return;
        }
        refreshBillList();
    }
    public void refreshBillList() {
        BillList billList = getControl("billlistap");
        billList.getRealCount();
        // Selection is cleared as part of the refresh, so rows that drop out of the new result are
        // not left selected.
        billList.setClearSelection(true);
        billList.refresh();
    }
    /**
     * Rebuilds the category tree for the current biz key and keeps the given focus node, or the
     * tree's current one when null is passed.
     */
    public void refresh(String focusNodeId) {
        TreeView tv = (TreeView)getView().getControl(TREEVIEWAP);
        if (focusNodeId == null) {
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        Object domainId = getValue("domain_id") == null?"":getValue("domain_id");
        Object modelId = getValue("model_id") == null?"":getValue("model_id");
        StringBuilder bizBuilder = new StringBuilder();
        bizBuilder.append(modelId);
        bizBuilder.append(";");
        bizBuilder.append(domainId);
        // The OR on number "root" keeps the root record in the tree for every biz key.
        QFilter qFilter = new QFilter("biz", "=", bizBuilder.toString()).or(NUMBER, "=", "root");
        String baseEntityId = getMetaDataEntity(getView(), getTreeBaseEntityId());
        DynamicTreeContext context = new DynamicTreeContext(baseEntityId);
        // Only id, number, name and parent are loaded, in creation-time order, which fixes the
        // sibling order in the tree.
        context.setSelectFields(String.join(",", ID, NUMBER, NAME, PARENT));
        context.setOrderby(CREATE_TIME);
        if (qFilter != null) {
            context.setqFilters(qFilter.toArray());
        }
        context.setFocusTreeId(focusNodeId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        // The root node is labelled with the category entity's display name in the current locale.
        context.setRootName(dataEntityType.getDisplayName().getLocaleValue());
        AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(tv);
        treeBuilder.nodeClick();
        // The focus id is cached after the rebuild so getFocusNode can still find it when the tree
        // state has no focus node.
        getPageCache().put(FOCUS_NODE_ID , tv.getTreeState().getFocusNodeId());
        checkNotNull();
    }

    /**
     * The list entity must have a "category" field of basedata type. Its base entity is the tree's
     * entity; otherwise a business exception names the missing field.
     */
    private String getTreeBaseEntityId() {
        EntityType entityType=getBillEntityType();
        return Optional.ofNullable(entityType.getProperty(CATEGORY))
                .filter(BasedataProp.class::isInstance).map(BasedataProp.class::cast)
                .map(BasedataProp::getBaseEntityId)
                .orElseThrow(() ->new KDBizException(String.format(ResManager.loadKDString("右表单据需要存在标识为%1$s的基础资料分类树。", "EmrImportSchemeListPlugin_1", "epm-emr-formplugin", new Object[0]), CATEGORY)));
    }

    private EntityType getBillEntityType() {
        BillList billList = getControl("billlistap");
        return billList.getEntityType();
    }
    /**
     * Returns the focus as (parentid, id). When the tree state has no focus node, it falls back to
     * (null, cached FOCUS_NODE_ID).
     */
    private Tuple<String, String> getFocusNode() {
        TreeView tv = (TreeView) getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode != null && !focusNode.isEmpty()){
            return new Tuple<>((String)focusNode.get("parentid"), (String)focusNode.get(ID));
        }
        return new Tuple<>(null, getPageCache().get(FOCUS_NODE_ID));
    }

    private Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId) {
        // A null include-sub value counts as true; only an explicit FALSE limits the scope to the
        // focused node.
        Boolean isIncludeSub = (Boolean) getModel().getValue(IS_INCLUDE_SUB);
        return queryAllSonOfFocusNode(entityName, focusNodeId, !Boolean.FALSE.equals(isIncludeSub));
    }

    /**
     * Without sub-nodes it returns just the focused id. Otherwise it loads every id and parent
     * pair of the category entity, because 1 = 1 matches all rows, indexes children by parent, and
     * walks down from the focus.
     */
    private Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId, boolean includeSub) {
        if (!includeSub) {
            return Sets.newHashSet(LongUtil.toLong(focusNodeId));
        }
        // The id must be numeric; callers keep "root" away from this path.
        Long focusNode = Long.valueOf(focusNodeId);
        QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, String.join(",", ID, PARENT),
                qfBuilder.toArray());
        ArrayListMultimap<Long, Long> multimap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong(ID);
            long parentId = dynamicObject.getLong(PARENT);
            // Example: rows (2, parent 1), (3, parent 2) and (4, parent 1) give 1 -> [2, 4] and 2
            // -> [3]; a focus of 1 then yields {1, 2, 3, 4}.
            multimap.put(parentId, id);
        }
        Set<Long> ids = new HashSet<>(16);
        findSonId(focusNode, multimap, ids);
        return ids;
    }
    private void findSonId(Long focusNode, ListMultimap<Long, Long> map, Set<Long> ids) {
        // A node already in the set is not walked again. This ends a cycle in the parent links and
        // stops repeated visits; recursion depth equals tree depth.
        if (!ids.add(focusNode)) {
            return;
        }
        List<Long> list = map.get(focusNode);
        for (Long son : list) {
            findSonId(son, map, ids);
        }
    }

    /**
     * Opens the scheme editor in a new main tab. For an edit or copy, the nodeId argument carries
     * the scheme primary key; a new scheme opens with pk 0.
     */
    private void addImportScheme(String nodeId, boolean isAddNew, boolean isCopy,String operateKey,String caption) {
        boolean passed = checkNotNull();
        if (!passed) {
            return;
        }
        Object domainId = getValue("domain_id") == null?"":getValue("domain_id");
        Object modelId = getValue("model_id") == null?"":getValue("model_id");
        StringBuilder bizBuilder = new StringBuilder();
        bizBuilder.append(modelId);
        bizBuilder.append(";");
        bizBuilder.append(domainId);
        Map<String, Object> params = new HashMap<>(12);
        // The close callback uses the operate key as its action id, and closedCallBack refreshes
        // the list for "new" and "copy".
        CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
        params.put("isCopy", isCopy);
        params.put("domain", domainId);
        params.put("model", modelId);
        // The editor gets the domain, model, biz key and focused category, so a new scheme can be
        // placed in the selected category.
        params.put("biz", bizBuilder.toString());
        params.put("nodeId", getFocusNode().item2);
        if (isAddNew) {
            showForm(getView(), "emr_importscheme_n", params, closeCallBack,0L,ShowType.MainNewTabPage,"");
        } else {
            long id = Long.parseLong(nodeId);
            showForm(getView(), "emr_importscheme_n", params, closeCallBack, id, ShowType.MainNewTabPage, caption);
        }
    }

    private void actionCopy () {
        EntityType entityType = getBillEntityType();
        BillList billList = (BillList) getView().getControl("billlistap");
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        // Copying needs exactly one selected row.
        if (selectedIds == null || selectedIds.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条要复制的方案。", "EmrImportSchemeListPlugin_2", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // The row is reloaded first so that a scheme deleted since the list was drawn gives a tip
        // instead of an empty copy.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(),
                getMetaDataEntity(getView(), entityType.getName()));
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "EmrImportSchemeListPlugin_3", "epm-emr-formplugin", new Object[0]));
            return;
        }
        String caption = ResManager.loadKDString("复制方案", "EmrImportSchemeListPlugin_4", "epm-emr-formplugin", new Object[0]);
        // isCopy is true and the editor caption is set to the localized copy title.
        addImportScheme(selectedIds[0].toString(), false, true, "copy",caption);
    }
    /**
     * Opens the category form modally for adding or editing, and rebuilds the tree when it closes
     * through refresh_back.
     */
    private void openCatalogPage (OperationStatus status) {
        boolean passed = checkNotNull();
        if (!passed) {
            return;
        }
        TreeView tv = (TreeView) getView().getControl(TREEVIEWAP);
        // "root" and a missing focus both become null. Together with the 0 check below, only a
        // real category id gets through.
        Long  focusNodeId = Optional.ofNullable(tv.getTreeState().getFocusNodeId())
                .filter(id -> !"root".equals(id))
                .map(Long::valueOf)
                .orElseGet(()-> null);
        if(focusNodeId == null || focusNodeId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。", "EmrImportSchemeListPlugin_8", "epm-emr-formplugin", new Object[0]));
            return;
        }else {

            Map<String, Object> params = new HashMap<>(12);
            StringBuilder bizBuilder = new StringBuilder();
            Object domainId = getValue("domain_id");
            Object modelId = getValue("model_id");
            bizBuilder.append(modelId);
            bizBuilder.append(";");
            bizBuilder.append(domainId);
            params.put("biz", bizBuilder.toString());
            String entityName = getMetaDataEntity(getView(), getTreeBaseEntityId());
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId(entityName);
            showParameter.setStatus(status);
            showParameter.setCustomParams(params);
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
            // Edit opens the focused category itself. Add passes the focused node as the new
            // category's parent.
            if (status != OperationStatus.ADDNEW) {
                showParameter.setPkId(focusNodeId);
            } else {
                showParameter.setCustomParam(PARENT, focusNodeId);
            }
            getView().showForm(showParameter);
        }

    }

    /**
     * True only if the focused id loads a category whose stored number is "root". An id that
     * matches no category gives false.
     */
    private boolean isRoot() {
        String nodeId = getFocusNode().item2;
        String entityName = getMetaDataEntity(getView(), getTreeBaseEntityId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, NUMBER,
                new QFilter[] {new QFilter("id", "=", LongUtil.toLong(nodeId))});
        return dynamicObject != null && "root".equals(dynamicObject.getString(NUMBER));
    }

    private void catalogDelete () {
        String entityName = getMetaDataEntity(getView(), getTreeBaseEntityId());
        Tuple<String, String> focusNode = getFocusNode();
        String focusNodeId = focusNode.item2;
        // The focus record is loaded before deletion so its number can still be written to the
        // operation log afterwards.
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(focusNodeId), MetadataServiceHelper.getDataEntityType(entityName));
        // Sub-categories are always included here, whatever the include-sub field says.
        Set<Long> ids = queryAllSonOfFocusNode(entityName, focusNodeId, true);
        if (ids.isEmpty()) {
            return;
        }
        // Deletes the focus category and all of its descendants. Schemes in
        // every deleted category are then moved to the focus node's direct parent, as the confirm
        // prompt says.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(ID, "in", ids)});
        EntityType entityType = getBillEntityType();
        String billEntityName = entityType.getName();
        //修改删除分类下的模板所属分类
        DynamicObject[] load = BusinessDataServiceHelper.load(getMetaDataEntity(getView(), billEntityName), CATEGORY, new QFBuilder(CATEGORY, "in", ids).toArray());
        // The parent comes from the tree node's parentid. For example, deleting category 2 with
        // child 3 under parent 1 removes 2 and 3, and their schemes get category 1.
        long pId = LongUtil.toLong(focusNode.item1);
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set(CATEGORY, pId);
        }
        // The reassigned schemes are saved before the tree is rebuilt, so the refreshed list shows
        // them under the parent.
        SaveServiceHelper.save(load);
        refresh(null);
        OperationLogUtil.writeLog(AppUtils.getAppPkId(getView()), entityName,
                new OperationTypeInfo("deletecategory",
                        new MultiLangEnumBridge("删除分类","EmrImportSchemeListPlugin_11","epm-emr-formplugin")),
                OperationMsgUtil.getDeleteSucWithNumber(dynamicObject1.getString(NUMBER)));
    }

    /**
     * Limits the import-log list to the selected schemes. With no selection it uses every scheme
     * under the current biz key, and when none exist it uses the id -1.
     */
    private void selectedSchemeIds(ListShowParameter para){

        Set<Object> collect = getBillList().getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if(!collect.isEmpty()) {
            para.setCustomParam("scheme_ids", collect);
        }else {
            // If checkNotNull fails, no scheme_ids parameter is set at all.
            boolean passed = checkNotNull();
            if (!passed) {
                return;
            }
            EntityType billEntityType = getBillEntityType();
            Object domainId = getValue("domain_id") == null?"":getValue("domain_id");
            Object modelId = getValue("model_id") == null?"":getValue("model_id");
            StringBuilder bizBuilder = new StringBuilder();
            bizBuilder.append(modelId);
            bizBuilder.append(";");
            bizBuilder.append(domainId);
            collect=QueryServiceHelper.query(getMetaDataEntity(getView(), billEntityType.getName()),
                     ID, new QFilter("biz","=",bizBuilder.toString()).toArray()
            ).stream().map(c->c.get(ID)).collect(Collectors.toSet());
            if (!collect.isEmpty()){
                para.setCustomParam("scheme_ids", collect);
            }else {
                collect = Sets.newHashSetWithExpectedSize(1);
                //没有方案时传入-1，使日志列表不显示数据
                collect.add(-1);
                para.setCustomParam("scheme_ids",collect);
            }
        }

    }


}
