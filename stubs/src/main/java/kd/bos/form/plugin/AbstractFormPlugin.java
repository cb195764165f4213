// Stand-in for the host platform (kd.bos): base class of the form plug-ins.
package kd.bos.form.plugin;

import java.lang.reflect.Method;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    protected IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The page cache of another view (e.g. the parent). */
    public IPageCache getPageCache(IFormView otherView) {
        return otherView.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The name the plug-in is registered under: its class name. */
    public String getPluginName() {
        return getClass().getName();
    }

    public String getBizAppId() {
        return view.getFormShowParameter().getAppId();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c == null) {
                continue;
            }
            try {
                Method m = c.getClass().getMethod("addItemClickListener", ItemClickListener.class);
                m.invoke(c, this);
            } catch (NoSuchMethodException e) {
                // a control without items takes no item click listener
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
