/*
 * Edits a filter condition for the entity named by the "entityNumber" parameter and returns it to
 * the caller as JSON. beforeBindData binds the filter grid to that entity. afterBindData then
 * restores any earlier condition passed as the JSON parameter "filterCondition". OK serializes the
 * grid's current condition back to JSON, returns it and closes the form, so one form's output can
 * be passed as the next call's input.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 实体对象过滤条件设置
 */
public class EmrEntityObjectFilterFormPlugin extends AbstractEmrBaseFormPlugin{

    /**
     * Key of the filter grid control, shared by the binding, restoring and OK handlers.
     */
    protected static final String FILTER_GRID_AP = "filtergridap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        String entityNumber = (String) this.getFormCustomParam("entityNumber");
        filterGrid.setEntityNumber(entityNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String filterConditionStr = (String) this.getView().getFormShowParameter().getCustomParam("filterCondition");
        // A null or empty parameter leaves the grid in its initial state.
        if(StringUtils.isNotEmpty(filterConditionStr)){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // The condition is sent as a JSON string in the same format that afterBindData reads,
            // and the view closes only after the data is returned.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(filterCondition));
            this.getView().close();
        }
    }
}
