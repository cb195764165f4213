// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the relation field form of a business model.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.bd.manage.f7.BaseDataObjectF7Plugin;
import kd.epm.epbs.formplugin.bd.manage.f7dy.BaseDataF7DyPlugin;

/**
 * A field of the business model passed as custom param "bizmodel": the basedata it refers to ("basedataobj") is picked
 * in the basedata object F7 opened with getBaseDataF7Paramter, a dynamic basedata ("dybasedata") in the dynamic
 * basedata F7 opened with getBaseDataF7DyParamter.
 */
public class BizModelRelationFieldInfoFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String BASEDATA = "basedataobj";
    public static final String DY_BASEDATA = "dybasedata";

    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new BaseDataF7Parameter();
    }

    protected BaseDataF7DyParameter getBaseDataF7DyParamter() {
        return new BaseDataF7DyParameter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[] {BASEDATA, DY_BASEDATA}) {
            Object edit = getControl(key);
            if (edit instanceof BasedataEdit) {
                ((BasedataEdit) edit).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object bizModel = getFormCustomParam("bizmodel");
        if (bizModel != null && getModel().getProperty("bizmodel") != null) {
            getModel().setValue("bizmodel", bizModel);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (BASEDATA.equals(name)) {
            getBaseDataF7Paramter().showF7(e.getFormShowParameter(), getMetaDataEntity(getView(), BaseDataObjectF7Plugin.FORM));
        } else if (DY_BASEDATA.equals(name)) {
            getBaseDataF7DyParamter().showF7(e.getFormShowParameter(), getMetaDataEntity(getView(), BaseDataF7DyPlugin.FORM));
        }
    }
}
