/*
 * Lists data-adjust schemes beside a tree of business domains and business models for the current
 * model. Clicking a node refreshes the list, and setFilter narrows it to the domain and business
 * model derived from the focused node. Scheme forms and the data control setting form open
 * modally, with model and business model passed as custom parameters. Adding a scheme needs a
 * selected business model that already has control dimension fields; opening the control setting
 * needs only the business model. The scheme upgrade helper runs for the model on page creation and
 * again whenever the model changes.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeUpgradeHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.tree.EmrBizModelTreeBuilder;
import kd.epm.emr.formplugin.AbstractEmrTreeListF7Plugin;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

public class EmrDataSchemeListPlugin extends AbstractEmrTreeListF7Plugin<DynamicTreeContext> implements LeftTreeSearch, IListPlugin {
    public static final String BILLLISTAP = "billlistap";

    /**
     * Page-cache flag that is present only while leftSearch runs for the search box.
     */
    private static final String IS_SEARCH = "is_search";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchap = getView().getControl("searchap");
        searchap.addEnterListener(evt -> {
            // Leading and trailing spaces are trimmed before the tree is searched.
            String text = evt.getText().trim();
            TreeView dimTv = getView().getControl("treeviewap");
            // The flag is put just before the search and removed right after it, so it marks only
            // this one call.
            getView().getPageCache().put(IS_SEARCH, "1");
            leftSearch(dimTv, text);
            getView().getPageCache().remove(IS_SEARCH);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs for the model the page opens with; propertyChanged runs it again when the model
        // changes.
        DataAdjustSchemeUpgradeHelper.upgrade(getModelId());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When a domain node is focused the business model id passed here is null, and with no
        // focused node both ids are null.
        e.getQFilters().add(DataAdjustSchemeHelper.getDefaultFilter(getModelId(), getSelectDomainId(), getSelectBizModelId(), null, false));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put(NODE_ID, (String) evt.getNodeId());
        reFreshBillList();
    }


    private void reFreshBillList(){
        BillList billList = getControl(BILLLISTAP);
        // The selection is cleared so rows picked under the previous node are not carried into the
        // refreshed list.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        // Business domains of the current model, ordered by id ascending, form the tree roots, and
        // more than one root is allowed.
        DynamicTreeContext context = new DynamicTreeContext("emr_businessdomain");
        context.setMultiRoot(true);
        context.setqFilters(new QFilter[]{new QFilter("model", QCP.equals, getModelId())});
        context.setOrderby("id asc");
        context.setClickFirstChild(true);
        return context;
    }

    protected AbstractTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        return new EmrBizModelTreeBuilder(context);
    }


    private Long getSelectBizModelId() {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);

        // Only a business model node yields an id; a domain node or no focus gives null.
        if (nodeData != null && "bizmodel".equals(nodeData.get("type"))) {
            return LongUtil.toLong(focusNodeId);
        }
        return null;
    }
    private Long getSelectDomainId() {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);

        if (nodeData != null) {
            // A node of type domian returns its own id. A business model node returns the domain
            // that owns it, looked up in the model cache. Any other node type gives null.
            if ("domian".equals(nodeData.get("type"))) {
                return LongUtil.toLong(focusNodeId);
            }else if ("bizmodel".equals(nodeData.get("type"))) {
                Long selectBizModel = LongUtil.toLong(focusNodeId);
                return EmrModelCacheHelper.get(getModelId()).getBizModelById(selectBizModel).getBizModelDomainId();
            }
        }
        return null;
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // ADDNEW gets the new-scheme caption; every other status gets the edit caption.
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            e.getParameter().setCaption(ResManager.loadKDString( "新增方案", "EmrDataAdjSchemePlugin_21", "epm-emr-formplugin"));
        } else {
            e.getParameter().setCaption(ResManager.loadKDString( "编辑方案", "EmrDataAdjSchemePlugin_22", "epm-emr-formplugin"));
        }
        e.getParameter().getOpenStyle().setShowType(ShowType.Modal);
        e.getParameter().setCustomParam("model", this.getModelId());
        // The scheme form receives the focused business model; beforeItemClick cancels bar_add
        // when none is selected.
        e.getParameter().setCustomParam("bizmodel", this.getSelectBizModelId());
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_datacontrol".equals(itemKey)) {
            openDataControlSettingPage();
        } //重新加载树
        else if ("bar_refrensh".equals(itemKey)) {
            // The refresh button rebuilds the tree.
            initTree();
        }
    }

    private void openDataControlSettingPage() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("emr_dataschemecontrol");
        // An existing setting opens in edit status by its primary key. Otherwise a new one opens
        // with model, domain and business model, which
        // EmrDataSchemeControlSetting.afterCreateNewData copies into its fields.
        DynamicObject object = getCurBizModelControlSetting();
        if (object == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("model", getModelId());
            parameter.setCustomParam("domain", getSelectDomainId());
            parameter.setCustomParam("bizmodel", getSelectBizModelId());
        }else{
            parameter.setPkId(object.getLong("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    private DynamicObject getCurBizModelControlSetting() {
        return DataAdjustSchemeHelper.getCurBizModelControlSetting(getModelId(), getSelectBizModelId(), "id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            DataAdjustSchemeUpgradeHelper.upgrade(getModelId());
            initTree();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // A cancel already made by the parent class is kept and no further checks run.
        if (evt.isCancel()){
            return;
        }
        String itemKey = evt.getItemKey();
        if (itemKey.equals("bar_add")) {
            // The control-setting check runs only once a business model is selected, so at most
            // one tip is shown.
            if (checkSelectBizModel() || checkDataControlSetting()) {
                evt.setCancel(true);
            }
        }else if(itemKey.equals("bar_datacontrol")){
            if(checkSelectBizModel()){
                evt.setCancel(true);
            }
        }
    }

    private boolean checkDataControlSetting(){
        // A business model with no control dimension fields blocks adding a scheme.
        if (DataAdjustSchemeHelper.getCurBizModelControlSettingDimFields(getModelId(), getSelectBizModelId()).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString( "新增方案前请先设置数据控制。", "EmrDataSchemeListPlugin_1", "epm-emr-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Enable and unable change a scheme's status, so the list is reloaded to show it.
        if (operateKey.equals("enable") || operateKey.equals("unable")) {
            reFreshBillList();
        }

    }

    private boolean checkSelectBizModel(){
        Long bizModelId = getSelectBizModelId();
        // Returns true, which cancels the click, when no business model node is focused.
        if (IDUtils.isNull(bizModelId)) {
            getView().showTipNotification(ResManager.loadKDString( "请选择数据模型。", "EmrDataAdjSchemePlugin_20", "epm-emr-formplugin"));
            return true;
        }
        return false;
    }


}
