// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): base of the integrated-model design helpers.
package kd.epm.epbs.business.integratedmode;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.integratedmode.FlowNode;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;

public class EpbsIntegratedModelHelper {
    /** Hook run after the table fields of a node were set; subclasses add their own fields. */
    protected void afterSetTableFields(IFormView view, TableNodeConfig config, FlowNode node) {
    }

    /** Shows the data models of the page's tree ("treeviewap"). */
    public void treeInit(IFormView view) {
        kd.bos.form.control.TreeView tree = view.getControl("treeviewap");
        if (tree != null) {
            initDataModelTree(tree, null);
        }
    }

    /** Fills the data model tree; the design helpers give the models they list. */
    public void initDataModelTree(kd.bos.form.control.TreeView treeView, String focusNodeId) {
    }

    /** Opens the calculated field page (formId) for the field data; it answers to the event key. */
    public void calcFields(kd.bos.form.plugin.AbstractFormPlugin plugin, com.alibaba.fastjson.JSONObject obj, String key, String formId) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        p.setCustomParam("data", obj == null ? null : obj.getString("data"));
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, key));
        plugin.getView().showForm(p);
    }

    /** Sends the fields of a business model table ({modelId, bizModelId}) to the design control. */
    public void queryTableInfo(IFormView view, com.alibaba.fastjson.JSONObject obj) {
        com.alibaba.fastjson.JSONObject data = obj == null ? null : obj.getJSONObject("data");
        TableNodeConfig config = new TableNodeConfig();
        java.util.List<kd.epm.epbs.common.integratedmode.TableField> fields = new java.util.ArrayList<>();
        FlowNode node = new FlowNode();
        if (data != null && data.getLong("modelId") != null && data.getLong("bizModelId") != null) {
            kd.epm.epbs.common.model.bean.BizModelBean bizModel = kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(data.getLong("modelId"))
                    .getBizModelById(data.getLong("bizModelId"));
            if (bizModel != null) {
                node.setId(String.valueOf(bizModel.getId()));
                node.setNumber(bizModel.getNumber());
                node.setName(bizModel.getNameString());
                for (kd.epm.epbs.common.model.bean.IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                    kd.epm.epbs.common.integratedmode.TableField f = new kd.epm.epbs.common.integratedmode.TableField();
                    f.setId(String.valueOf(dim.getId()));
                    f.setNumber(dim.getNumber());
                    f.setName(dim.getName());
                    f.setFromTable(bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId());
                    f.setDataType(dim.getDataType() == null ? null : dim.getDataType().name());
                    f.setMetric(dim.isMetric());
                    f.setChecked(Boolean.TRUE);
                    fields.add(f);
                }
            }
        }
        config.setTableFields(fields);
        afterSetTableFields(view, config, node);
        send(view, "EVENT_QUERY_TABLE_INFO", config);
    }

    /** Shows the number and name of the design in its title label ("titlelabel"). */
    public void setLabel(IFormView view, String number, String name) {
        kd.bos.form.control.Label label = view.getControl("titlelabel");
        if (label != null) {
            label.setText((number == null ? "" : number) + " " + (name == null ? "" : name));
        }
    }

    /** Passes the calculated field the page returned to the design control. */
    public void calcFieldCallback(kd.bos.form.plugin.AbstractFormPlugin plugin, kd.bos.form.events.ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            send(plugin.getView(), "EVENT_CALC_FIELD", event.getReturnData());
        }
    }

    /** Passes the member the member picker returned to the design control. */
    public void f7ClickCallback(kd.bos.form.plugin.AbstractFormPlugin plugin, kd.bos.form.events.ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            send(plugin.getView(), "EVENT_F7", event.getReturnData());
        }
    }

    private static void send(IFormView view, String type, Object data) {
        kd.bos.ext.form.control.CustomControl custom = view.getControl("customcontrolap");
        if (custom != null) {
            custom.setData(new kd.epm.epbs.common.integratedmode.PluginCallbackEvent<>(type, data));
        }
    }
}
