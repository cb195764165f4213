// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a dimension.
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.bd.manage.f7.BaseDataObjectF7Plugin;

/** The dimension type (dtypeid) is picked in the basedata object F7, opened with getBaseDataF7Paramter. */
public class DimensionEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String DIM_TYPE = "dtypeid";

    /** The parameter of the basedata F7 of the dimension type. */
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new BaseDataF7Parameter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object edit = getControl(DIM_TYPE);
        if (edit instanceof BasedataEdit) {
            ((BasedataEdit) edit).addBeforeF7SelectListener(this);
        }
    }

    /** A new dimension belongs to the model the page was opened for. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModel().getProperty("model") != null && getModelId() != 0L) {
            getModel().setValue("model", getModelId());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (DIM_TYPE.equals(e.getProperty().getName())) {
            getBaseDataF7Paramter().showF7(e.getFormShowParameter(), getMetaDataEntity(getView(), BaseDataObjectF7Plugin.FORM));
        }
    }
}
