// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit dialog of one parameter of the parameter settings.
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class ParamSetEditOperation extends AbstractBaseFormPlugin {

    public static final String BTN_OK = "btnok";
    public static final String PARAM_ENTITY = "epbs_paramsetting";

    /** Shows the stored value of the parameter on the form. */
    protected abstract void setParams();

    /** The value the user set, and how it is shown in the parameter list. */
    protected abstract PsResultModel getCustomParams();

    /** The stored parameter this dialog edits: the custom parameters "number" and (optionally) "model". */
    public ParamSettingModel getParamSettingModel() {
        Object model = getFormCustomParam("model");
        return new ParamSettingModel(model == null ? 0L : Long.parseLong(model.toString()), (String) getFormCustomParam("number"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setParams();
    }

    /** OK hands the result to the parameter list, which stores it, and closes. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(getCustomParams());
            getView().close();
        }
    }

    /** One stored parameter. */
    public static class ParamSettingModel {
        private final long modelId;
        private final String number;

        public ParamSettingModel(long modelId, String number) {
            this.modelId = modelId;
            this.number = number;
        }

        /** The stored value, or null when the parameter was never set. */
        public Object getParamsWithDateType() {
            DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "id,value",
                    new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
            return row == null ? null : row.getString("value");
        }
    }
}
