// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the enumerations of a model.
package kd.epm.epbs.formplugin.model.enumman;

import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * Lists the enumerations (app's enumitem entity) of the model; btn_delete deletes the selected ones with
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
        if (!"btn_delete".equals(evt.getItemKey()) || !isSelectedRows("请选择要删除的枚举。")) {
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
}
