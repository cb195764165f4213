/*
 * Shows adjustment operation records for one model and business model, both passed in as form
 * custom parameters. afterCreateNewData copies both values into the model and refreshes the list.
 * setFilter, attached in initialize, limits every load to matching model and bizmodel, and the
 * refresh button reruns that filtered query.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;

public class AdjustOperationListPlugin extends AbstractEmrBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getFormCustomParam("model"));
        this.getModel().setValue("bizmodel", this.getFormCustomParam("bizmodel"));
        this.getBillList().refresh();
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList dataGrid = this.getBillList();
        dataGrid.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_refresh")) {
            this.getBillList().refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter reads the custom parameters, not the model fields, so editing those fields
        // does not change which rows are shown.
        QFilter gpFilter = new QFilter("model", "=", getFormCustomParam("model"));
        gpFilter.and("bizmodel", "=", getFormCustomParam("bizmodel"));
        e.addCustomQFilter(gpFilter);
    }

}
