// Stand-in for the host platform (kd.bos): field editor of the in-memory form runtime: the control bound to a field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataModel model;

    /** The model the field belongs to: the one set, else the view's. */
    @Override
    public IDataModel getModel() {
        return model != null ? model : super.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public String getFieldKey() {
        return key;
    }

    /** The model's property of this field. */
    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        IDataEntityProperty p = getProperty();
        return p != null && p.getDisplayName() != null ? p.getDisplayName() : new kd.bos.dataentity.entity.LocaleString(key);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        view.getService(kd.bos.form.IClientViewProxy.class).invokeControlMethod(key, "setCaption",
                caption == null ? null : caption.toString());
    }

    /** Shows or hides the field (column) of the given key. */
    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, fieldKey);
    }
}
