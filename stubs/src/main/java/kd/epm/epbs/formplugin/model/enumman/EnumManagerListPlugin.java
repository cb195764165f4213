// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the enumerations of a model.
package kd.epm.epbs.formplugin.model.enumman;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * Lists the enumerations (app's enumitem entity) of the model; btn_new opens the form of a new enumeration, btn_edit
 * the form of the selected one, btn_addvalue the form of a new value of it; btn_delete deletes the selected ones with
 * their values unless a business model field uses them.
 */
public class EnumManagerListPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        getBillList().addSetFilterListener(this::setFilter);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_new".equals(key)) {
            open("epbs_enumitem", null, null);
        } else if (("btn_edit".equals(key) || "btn_addvalue".equals(key)) && isSelectedOneRow("请选择一个枚举。")) {
            Long id = getSelectedIds().get(0);
            open("btn_edit".equals(key) ? "epbs_enumitem" : "epbs_enum_val", "btn_edit".equals(key) ? id : null, id);
        }
        if (!"btn_delete".equals(key) || !isSelectedRows("请选择要删除的枚举。")) {
            return;
        }
        List<Long> ids = getSelectedIds();
        if (QueryServiceHelper.exists(getMetaDataEntity(getView(), "epbs_relationmodelentity"), new QFilter[]{new QFilter("enumid", "in", ids)})) {
            getView().showTipNotification("枚举已被业务模型字段引用，不能删除。");
            return;
        }
        DeleteServiceHelper.delete(getMetaDataEntity(getView(), "epbs_enum_val"), new QFilter[]{new QFilter("enumitemid", "in", ids)});
        DeleteServiceHelper.delete(getMetaDataEntity(getView(), "epbs_enumitem"), new QFilter[]{new QFilter("id", "in", ids)});
        getBillList().refresh();
        getView().showSuccessNotification("删除成功。");
    }

    /** Opens the app's edit form of an enumeration or of a value (of enumeration enumId), on pk (null: a new one). */
    private void open(String form, Long pk, Long enumId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(getMetaDataEntity(getView(), form));
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setCustomParam("KEY_MODEL_ID", getModelId());
        if (pk != null) {
            p.setCustomParam("pkId", pk);
        }
        if (enumId != null) {
            p.setCustomParam("enumitemid", enumId);
        }
        p.setCloseCallBack(new CloseCallBack(this, "refresh"));
        getView().showForm(p);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("refresh".equals(e.getActionId())) {
            getBillList().refresh();
        }
    }
}
