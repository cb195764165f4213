// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a report form of one business model, with a dimension panel.
package kd.epm.epbs.formplugin.common.reportform;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.epbs.common.util.IDUtils;

public class AbstractModelReportFormPlugin extends EpbsAbstractReportFormPlugin {

    public static final String BIZMODEL = "bizmodel";

    /** The business model chosen on the form, else the one passed by the opener. */
    public Long getBizModelId() {
        Object value = getModel().getProperty(BIZMODEL) == null ? null : getModel().getValue(BIZMODEL);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return IDUtils.toLong(getFormCustomParam("bizModelId"));
    }

    /** The dimension panel follows the model and business model on the form. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        formatDimsFormPanel("", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (getModelSign().equals(key) || BIZMODEL.equals(key)) {
            Object value = e.getChangeSet()[0].getNewValue();
            formatDimsFormPanel(key, value instanceof DynamicObject ? (DynamicObject) value : null);
        }
    }

    /** There is a panel to lay out once both a model and a business model are chosen. */
    @Override
    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {
        return super.formatDimsFormPanel(key, modelDy) && IDUtils.isNotNull(getBizModelId());
    }
}
