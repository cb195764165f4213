// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): remembers the user's last model and F7 choices of a form.
package kd.epm.epbs.formplugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;

public interface IUserMemoryPlugin extends IFormPlugin {

    String MEMORY_MODEL_KEY = "model";

    default UserMemoryBean initUserMemoryBean() {
        return new UserMemoryBean(new UserMemoryProp(getView().getFormShowParameter().getAppId(), getView().getEntityId()));
    }

    /** The bean cached in the page, built by initUserMemoryBean the first time. */
    default UserMemoryBean getUserMemoryBean() {
        return UserQuerySelectHelper.getUserMemoryCache(getView().getPageCache(), this::initUserMemoryBean);
    }

    /** Puts the remembered model into an empty model field, then the remembered rows of the basedata fields (by their
     * ids) into the empty fields (the page is being created: no change events); after the model and after each
     * remembered F7 field the page gets afterChangeUserMemoryKey, as when the user changes one. Returns the bean. */
    default UserMemoryBean afterCreateNewDataWithUserMemory() {
        UserMemoryBean bean = getUserMemoryBean();
        IDataModel model = getView().getModel();
        if (bean == null || AbstractBaseFormPlugin.toId(bean.getModelId()) == 0L || model.getProperty(MEMORY_MODEL_KEY) == null
                || model.getValue(MEMORY_MODEL_KEY) != null) {
            return bean;
        }
        model.setValue(MEMORY_MODEL_KEY, bean.getModelId());
        if (model.getValue(MEMORY_MODEL_KEY) == null) {
            return bean; // the remembered id names no model row (a page may key its memory by another id): nothing to restore
        }
        afterChangeUserMemoryKey(new UserMemoryProp.Tree(MEMORY_MODEL_KEY, MEMORY_MODEL_KEY), bean.getModelId(), bean);
        java.util.List<String> keys = new java.util.ArrayList<>(bean.getProp().getF7Fields());
        bean.keys().stream().filter(k -> !keys.contains(k)).forEach(keys::add);
        for (String key : keys) {
            Object id = bean.get(key);
            if (id instanceof Number && ((Number) id).longValue() != 0L
                    && model.getProperty(key) instanceof kd.bos.entity.property.BasedataProp && model.getValue(key) == null) {
                model.setValue(key, ((Number) id).longValue());
                if (bean.getProp().getF7Fields().contains(key)) {
                    afterChangeUserMemoryKey(new UserMemoryProp.Tree(key, key), ((Number) id).longValue(), bean);
                }
            }
        }
        return bean;
    }

    /** A changed model or remembered F7 field is stored in the user's memory when beforeChangeUserMemoryKey allows it. */
    @Override
    default void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        UserMemoryBean bean = getUserMemoryBean();
        if (bean == null || !(MEMORY_MODEL_KEY.equals(key) || bean.getProp().getF7Fields().contains(key))) {
            return;
        }
        Object value = e.getChangeSet()[0].getNewValue();
        Long id = AbstractBaseFormPlugin.toId(value);
        UserMemoryProp.Tree node = new UserMemoryProp.Tree(key, key);
        if (beforeChangeUserMemoryKey(node, id, bean)) {
            if (MEMORY_MODEL_KEY.equals(key)) {
                bean.setModelId(id);
            } else {
                bean.putLinkValue(key, id);
            }
            UserQuerySelectHelper.saveAndCache(bean, getView().getPageCache());
        }
        afterChangeUserMemoryKey(node, id, bean);
    }

    /** false keeps the change out of the user's memory. */
    default boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean bean) {
        return true;
    }

    /** Hook after a remembered field changed; nothing to do by default. */
    default void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
    }
}
