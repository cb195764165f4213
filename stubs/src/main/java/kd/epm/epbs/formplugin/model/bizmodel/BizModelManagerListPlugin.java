// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the business models of a model.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * Lists the business models of the chosen model. add_relation (and add_relation_home) opens the data model form for a
 * new relation model, btn_adddomain the form of a new business domain and btn_addunion the form of a new union
 * model, btn_mddx the MDDX upgrade page. With one business model selected: btn_edit opens its data model form, btn_editdomain the form of its domain,
 * btn_union the design of the union model it belongs to and btn_fieldmanage the form adding a field to it.
 * btn_enable / btn_disable change the selected ones through getBizModelSerivce.
 */
public class BizModelManagerListPlugin extends AbstractBaseListPlugin {

    /** The service of the model's business models. */
    protected BizModelService getBizModelSerivce() {
        return new BizModelService(getModelId());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getModelSign().equals(e.getProperty().getName())) {
            getBillList().refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "add_relation":
            case "add_relation_home":
                open("epbs_bizdatamodel", null, "modeltype", "2");
                return;
            case "btn_adddomain":
                open("epbs_bizmodeldomain", null);
                return;
            case "btn_addunion":
                open("epbs_unionmodeladd", null);
                return;
            case "btn_mddx":
                open("epbs_bizmodeltomddx", null);
                return;
            case "btn_enable":
            case "btn_disable":
                if (isSelectedRows("请选择数据。")) {
                    Map<Long, String> failed = getBizModelSerivce().batchEnable("btn_enable".equals(key), new QFilter("id", "in", getSelectedIds()));
                    getBillList().refresh();
                    if (failed.isEmpty()) {
                        getView().showSuccessNotification("btn_enable".equals(key) ? "启用成功。" : "禁用成功。");
                    } else {
                        getView().showErrorNotification(String.join("\n", failed.values()));
                    }
                }
                return;
            default:
                break;
        }
        if (!isOneOf(key) || !isSelectedOneRow("请选择一条数据。")) {
            return;
        }
        long id = getSelectedIds().get(0);
        switch (key) {
            case "btn_edit":
                open("epbs_bizdatamodel", id);
                break;
            case "btn_editdomain":
                DynamicObject bizModel = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_bizmodel"), "id,businessdomainid",
                        new QFilter[] {new QFilter("id", "=", id)});
                open("epbs_bizmodeldomain", bizModel.getLong("businessdomainid"));
                break;
            case "btn_union":
                DynamicObject part = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_bizmodel"), "id,unionmodelid",
                        new QFilter[] {new QFilter("id", "=", id)});
                open("epbs_unionmodel", null, "datamodel", part.getLong("unionmodelid"));
                break;
            case "btn_fieldmanage":
                open("epbs_fieldmanage", null, "bizmodel", id);
                break;
            default:
                break;
        }
    }

    private static boolean isOneOf(String key) {
        return java.util.Arrays.asList("btn_edit", "btn_editdomain", "btn_union", "btn_fieldmanage").contains(key);
    }

    /** Opens a form of the app (epbs_ form id made the app's) for the model, on the record pk (null: a new one). */
    private void open(String form, Object pk, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(getMetaDataEntity(getView(), form));
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setCustomParam("KEY_MODEL_ID", getModelId());
        p.setCustomParam("modelId", getModelId());
        if (pk != null) {
            p.setCustomParam("pkId", pk);
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        p.setCloseCallBack(new CloseCallBack(this, "epbs_unionmodeladd".equals(form) ? "addunion" : "refresh"));
        getView().showForm(p);
    }

    /** A union model given its base info is stored (disabled, so it can be designed) and opened in its designer. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("addunion".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<?, ?> info = (Map<?, ?>) e.getReturnData();
            long unionModelId = DB.genGlobalLongId();
            DynamicObject union = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(getView(), "epbs_bizmodel"));
            union.set("model", getModelId());
            union.set("number", info.get("number"));
            union.set("name", info.get("name"));
            union.set("isunion", true);
            union.set("unionmodelid", unionModelId);
            union.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {union});
            getBillList().refresh();
            open("epbs_unionmodel", null, "datamodel", unionModelId, "catalog", info.get("templatecatalog"));
        } else if ("refresh".equals(e.getActionId()) || "addunion".equals(e.getActionId())) {
            getBillList().refresh();
        }
    }
}
