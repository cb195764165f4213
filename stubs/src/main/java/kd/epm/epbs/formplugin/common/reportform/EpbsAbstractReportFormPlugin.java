// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): base of the report (query) forms of a model.
package kd.epm.epbs.formplugin.common.reportform;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.IModelId;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;

public class EpbsAbstractReportFormPlugin extends AbstractReportFormPlugin
        implements IModelId, IUserMemoryPlugin, BeforeF7SelectListener {


    public String getModelSign() {
        return "model";
    }

    public long getModelId() {
        return AbstractBaseFormPlugin.readModelIdOf(this, getModelSign());
    }

    /** The model of a view whose model field is sign (see getModelId). */
    public long getModelId(kd.bos.form.IFormView view, String sign) {
        return AbstractBaseFormPlugin.readModelId(view, sign);
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(getModelId());
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, getModelSign());
        // the report's toolbar: its items (e.g. lock, unlock) reach itemClick
        addItemClickListeners("toolbarap");
    }

    /** The model field starts with the user's remembered model, then the report fills its own default values. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        afterCreateNewDataWithUserMemory();
        setDefaultValue();
    }

    /** Hook: the report's default filter values, set when it opens; a report without defaults keeps its fields. */
    protected void setDefaultValue() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IUserMemoryPlugin.super.propertyChanged(e);
    }

    /** The context of the model F7 of this report. */
    protected ModelF7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(getView());
    }

    /** The model F7 offers the models getModelF7Param allows. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (getModelSign().equals(e.getProperty().getName()) && e.getFormShowParameter() instanceof ListShowParameter) {
            ModelListHelper.handleModelShowParam((ListShowParameter) e.getFormShowParameter(), getModelF7Param());
        }
    }

    /** The licence is granted by the licence server, which this stand-in has not: the check always refuses. */
    protected void licenseCheck(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("应用“%s”没有有效的许可。", "EpbsAbstractReportFormPlugin_0",
                "epm-epbs-formplugin", e.getFormShowParameter().getAppId()));
    }

    /** Lays out the dimension fields of the chosen query scheme; false when there is no model to lay out for. */
    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {
        return getModelId() != 0L;
    }

    /** Stores the model now on the form as the user's remembered model. */
    public void changeUserMemoryBean() {
        UserMemoryBean bean = getUserMemoryBean();
        if (bean != null) {
            bean.setModelId(getModelId());
            UserQuerySelectHelper.saveAndCache(bean, getPageCache());
        }
    }

    /** Sets a remembered field and runs the change hook as if the user had changed it. */
    public void setValueAndAfterChangeUserMemoryKey(String key, Object value) {
        getModel().setValue(key, value);
        afterChangeUserMemoryKey(new UserMemoryProp.Tree(key, key), value, getUserMemoryBean());
    }
}
