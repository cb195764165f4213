/*
 * Hosts a scheme tree and an embedded sub page "emr_viewdimsetting_sub" in the "subpage"
 * container, which holds the page-dimension settings. The sub page is reopened with the current
 * model id and the cached tree node id after the data is created, after the model changes and
 * whenever a node is clicked. The toolbar save and close buttons are forwarded to the sub page as
 * messages. The dimension button opens a multi-select dimension list, and its result, at most ten
 * rows, is passed serialized to the sub page.
 */
package kd.epm.emr.formplugin.template;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.IDUtils;

public class ViewDimSettingPlugin extends AbstractEmrBaseListPlugin implements IPluginProviderService,
        TreeNodeClickListener {

    public static final String BTN_SAVE = "btn_save";

    public static final String BTN_DIMSETTING = "btn_dimsetting";

    public static final String BTN_CLOSE = "btn_close";

    /**
     * Key of the tree control, which is also the page cache key for the id of the last clicked
     * node.
     */
    private static final String TREEVIEW = "treeviewap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        // Registers this plugin for tree node clicks; toolbar items are routed through itemClick.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
        showSubPage(null, getTreeNodeId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                save();
                break;
            case BTN_DIMSETTING:
                showMultiF7();
                break;
            case BTN_CLOSE:
                close();
                break;
            default:
                break;
        }
    }

    /**
     * 保存页面维度设置
     */
    private void save() {
        // Save and close are not done here: they are sent to the sub page as an EpbsContext
        // action, "save" or "close", and the sub page handles them.
        sendMessage("emr_viewdimsetting_sub", new EpbsContext("save", ""));
    }

    /**
     * 关闭页面
     */
    private void close() {
        sendMessage("emr_viewdimsetting_sub", new EpbsContext("close", ""));
    }

    // 维度多选f7
    private void showMultiF7() {
        final ListShowParameter lstF7 = new ListShowParameter();
        lstF7.setFormId("bos_listf7");
        lstF7.setBillFormId("emr_dimension");
        ListFilterParameter listFilter = new ListFilterParameter();
        // Looks up the ids of the entity, year, period, from and route dimension types; the list
        // then shows only dimensions of the current model whose type is not one of these.
        DynamicObjectCollection dimTypes = QueryServiceHelper.query("epbs_dimtype",
                "id",
                new QFilter("type", "in",
                        Arrays.asList(DimTypeEnum.Entity.getValue(),
                                DimTypeEnum.Year.getValue(),
                                DimTypeEnum.Period.getValue(),
                                DimTypeEnum.From.getValue(),
                                DimTypeEnum.Route.getValue())).toArray());
        Set<Long> dimTypeIds = dimTypes.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        //过滤模型,维度类型
        listFilter.getQFilters().add(new QFilter("model", "=", getModelId())
                .and("dtypeid", "not in", dimTypeIds));
        lstF7.setListFilterParameter(listFilter);
        lstF7.setShowUsed(true);
        lstF7.setLookUp(true);
        lstF7.setShowFilter(false);
        lstF7.setShowQuickFilter(false);
        lstF7.setShowTitle(false);
        lstF7.setMultiSelect(true);
        lstF7.setCaption(ResManager.loadKDString("\u9875\u9762\u7ef4\u5ea6\u7ec4\u5408\u8bbe\u7f6e", "ViewDimSettingPlugin_3",
                "epm-emr-formplugin"));
        lstF7.getOpenStyle().setShowType(ShowType.Modal);
        final StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        lstF7.getOpenStyle().setInlineStyleCss(css);
        // 设置回调
        lstF7.setCloseCallBack(new CloseCallBack(this, BTN_DIMSETTING));
        // The close callback carries BTN_DIMSETTING as its action id, which closedCallBack uses to
        // recognize the result of this list.
        this.getView().showForm(lstF7);
    }


    /**
     * 模型改变时重新加载树和子页面
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            initTree();
            showSubPage(null, getTreeNodeId());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        if (BTN_DIMSETTING.equals(actionId)) {
            Object data = evt.getReturnData();
            if (data instanceof ListSelectedRowCollection) {
                // More than ten selected rows raise a business exception and the sub page is not
                // reopened; for example, 11 rows fail and 10 pass.
                if (((ListSelectedRowCollection) data).size() > 10) {
                    throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u7ef4\u7ec4\u5408\u8bbe\u7f6e\u7684\u7ef4\u5ea6\u6700\u5927\u6570\u91cf\u4e3a10\u4e2a\u3002",
                            "ViewDimSettingPlugin_4", "epm-emr-formplugin"));
                }
                // 将选择的维度传给子页面
                this.showSubPage(toByteSerialized(data), getTreeNodeId());
            }
        }
    }

    private void showSubPage(String data, Long nodeId) {
        FormShowParameter showParameter = new FormShowParameter();
        // data is null when the sub page opens after creation, after a model change or after a
        // node click, and holds the serialized selected rows only after the dimension list
        // returns.
        String pageId = InteractivePageUtil.getPageIdAndCache(this.getPageCache(),
                "emr_viewdimsetting_sub", true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("emr_viewdimsetting_sub");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("data", data);
        showParameter.setCustomParam("nodeId", nodeId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("subpage");
        this.getView().showForm(showParameter);
    }

    private void initTree() {
        long modelId = getModelId();
        // Without a model id, no tree is built.
        if (!IDUtils.isNotNull(modelId)) {
            return;
        }
        ReportPermTreeHelper.buildSchemeTree((TreeView) this.getControl(TREEVIEW),
                modelId, "", false);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // The node id is cast to String, so the click event must deliver it as a string. It is
        // cached so that later reopenings of the sub page keep the same node.
        getPageCache().put(TREEVIEW, (String) nodeId);
        showSubPage(null, IDUtils.toLong(nodeId));
    }

    private Long getTreeNodeId() {
        // Returns the node id cached by treeNodeClick; afterCreateNewData, propertyChanged and
        // closedCallBack also read it through this method.
        String focusNode = getPageCache().get(TREEVIEW);
        return IDUtils.toLong(focusNode);
    }
}
