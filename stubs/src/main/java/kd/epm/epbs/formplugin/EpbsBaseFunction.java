// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): shared helpers of a plug-in (model field, values, cache serialization).
package kd.epm.epbs.formplugin;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface EpbsBaseFunction {

    IFormView getView();

    /** Name of the model field (and custom parameter) that holds the model. */
    default String getModelSign() {
        return "model";
    }

    default Object getValue(String key) {
        return getView().getModel().getValue(key);
    }

    default void setValue(String key, Object value) {
        getView().getModel().setValue(key, value);
    }

    /** With fireEvent false the value is set without a propertyChanged event. */
    default void setValue(String key, Object value, boolean fireEvent) {
        AbstractBaseFormPlugin.setModelValue(getView().getModel(), key, value, fireEvent);
    }

    default String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    @SuppressWarnings("unchecked")
    default <T> T deSerializedBytes(String data) {
        return (T) ObjectSerialUtil.deSerializedBytes(data);
    }
}
