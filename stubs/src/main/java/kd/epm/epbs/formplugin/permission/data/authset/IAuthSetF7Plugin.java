// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a list offered as the source or target of a permission set F7.
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;

public interface IAuthSetF7Plugin extends IFormPlugin {

    String IS_SOURCE = "isSource";

    /** The list's rows are filtered by setAuthSetQFilter; btnok returns the ticked rows as formatAuthSetRecord gives them and closes. */
    @Override
    default void initialize() {
        BillList list = getView().getControl("billlistap");
        if (list != null) {
            list.addSetFilterListener(e -> setAuthSetQFilter(Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(IS_SOURCE)), e));
            Control ok = getView().getControl("btnok");
            if (ok == null) {
                return;
            }
            ok.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    getView().returnDataToParent(new ArrayList<>(formatAuthSetRecord(list.getSelectedRows())));
                    getView().close();
                }
            });
        }
    }

    /** Only records of the model the set belongs to. */
    default void setAuthSetQFilter(boolean isSource, SetFilterEvent e) {
        Object modelId = getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null) {
            e.getQFilters().add(new QFilter("model", "=", modelId));
        }
    }

    /** The chosen records as entries of the permission set (entity, number, name). */
    default Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols) {
        String entity = getView().getBillFormId();
        return QueryServiceHelper.query(entity, "id,number,name", new QFilter[] {new QFilter("id", "in", cols.getPrimaryKeyValues())})
                .stream().map(e -> new AuthSetDetailBean(entity, e.getString("number"), e.getString("name"))).collect(Collectors.toList());
    }
}
