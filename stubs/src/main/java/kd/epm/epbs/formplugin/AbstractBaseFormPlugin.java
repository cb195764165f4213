// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): base of the form plug-ins.
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;

public class AbstractBaseFormPlugin extends AbstractFormPlugin implements IModelId, IMetaDataEntity {

    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    /** Name of the model field (and custom parameter) that holds the model. */
    public String getModelSign() {
        return "model";
    }

    /**
     * The model bound on the form's model field; otherwise the custom parameters KEY_MODEL_ID,
     * the model sign and "modelId", then the page cache key KEY_MODEL_ID. 0 when none is set.
     */
    public long getModelId() {
        return readModelIdOf(this, getModelSign());
    }

    /** The model of a view whose model field is sign (see getModelId). */
    public long getModelId(IFormView view, String sign) {
        return readModelId(view, sign);
    }

    /** getModelId of any plug-in whose model field is sign. */
    public static long readModelIdOf(AbstractFormPlugin plugin, String sign) {
        return readModelId(plugin.getView(), sign);
    }

    public static long readModelId(IFormView view, String sign) {
        IDataModel model = view.getModel();
        if (model != null && model.getDataEntityType() != null && model.getProperty(sign) != null) {
            long id = toId(model.getValue(sign));
            if (id != 0L) {
                return id;
            }
        }
        for (String key : new String[] {KEY_MODEL_ID, sign, "modelId"}) {
            long id = toId(view.getFormShowParameter().getCustomParam(key));
            if (id != 0L) {
                return id;
            }
        }
        return toId(view.getPageCache().get(KEY_MODEL_ID));
    }

    static long toId(Object v) {
        if (v instanceof DynamicObject) {
            return toId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(getModelId());
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** The entity the form's business data belongs to. */
    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /** A key of this page for a sign, e.g. to remember in a thread cache what was done for the page. */
    public String getPageCacheKeyBySign(String key, String sign) {
        return getView().getPageId() + "_" + key + "_" + sign;
    }

    /** The class given as the index-th type argument of the plug-in's generic superclass. */
    public Class getClazz(int index) {
        return typeArgument(getClass(), index);
    }

    static Class typeArgument(Class<?> type, int index) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            java.lang.reflect.Type t = c.getGenericSuperclass();
            if (t instanceof java.lang.reflect.ParameterizedType) {
                java.lang.reflect.Type arg = ((java.lang.reflect.ParameterizedType) t).getActualTypeArguments()[index];
                if (arg instanceof Class) {
                    return (Class) arg;
                }
            }
        }
        throw new IllegalStateException(type.getName() + " gives no type argument " + index);
    }

    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    public Long getLongValue(String key) {
        return toId(getModel().getValue(key));
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getModelValue(String key) {
        return (T) getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** With fireEvent false the value is set without a propertyChanged event. */
    public void setValue(String key, Object value, boolean fireEvent) {
        setModelValue(getModel(), key, value, fireEvent);
    }

    static void setModelValue(IDataModel model, String key, Object value, boolean fireEvent) {
        if (fireEvent) {
            model.setValue(key, value);
            return;
        }
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }

    public String getMetaDataEntity(IFormView view, String entityNumber) {
        return appEntity(view, entityNumber);
    }

    /**
     * The app's own entity for a base entity "epbs_x": "<appId>_x" (the base entity when there is no app, or when
     * "<appId>_x" is only the app's list page of the base entity's rows, as emr_dimension lists epbs_dimension).
     */
    static String appEntity(IFormView view, String entityNumber) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId == null || appId.isEmpty() || !entityNumber.startsWith("epbs_")) {
            return entityNumber;
        }
        String app = appId + entityNumber.substring("epbs".length());
        return entityNumber.equals(standin.Registry.control(app, "billlistap.billformid")) ? entityNumber : app;
    }

    public boolean isAddNewStatus() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    public String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    @SuppressWarnings("unchecked")
    public <T> T deSerializedBytes(String data) {
        return (T) ObjectSerialUtil.deSerializedBytes(data);
    }

    public void cacheTrueOrFalseFlag(String key, boolean flag) {
        getPageCache().put(key, String.valueOf(flag));
    }

    public boolean isTrueFlagInCache(String key) {
        return Boolean.parseBoolean(getPageCache().get(key));
    }

    /** Writes an operation log line of this form for the current model. */
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), opName, opDescriotion, getModelId());
    }

    /** Writes one operation log line naming (by number) the records of baseEntity that were handled. */
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName,
                new MultiLangEnumBridge(String.join(",", entityNumbers(baseEntity, primaryKeyValues))), getModelId());
    }

    /** The numbers of the given records of an entity, in the order found. */
    static List<String> entityNumbers(String entityNumber, Object[] ids) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "number", new QFilter[] {new QFilter("id", "in", ids)})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** Enables or disables controls on behalf of one source (prefix); see ControlStatus. */
    public void setEnable(IFormView view, IPageCache cache, String prefix, boolean enable, String... keys) {
        ControlStatus.setEnable(view, cache, prefix, enable, keys);
    }

    public void setVisible(IFormView view, IPageCache cache, String prefix, boolean visible, boolean defaultVisible, String... keys) {
        ControlStatus.setVisible(view, cache, prefix, visible, defaultVisible, keys);
    }

    public void resetStatusByKeys(IFormView view, IPageCache cache, boolean status, Collection<String> keys) {
        ControlStatus.resetStatusByKeys(view, cache, status, keys);
    }

    public void resetMultiControlInfo(IFormView view, IPageCache cache, Page page) {
        ControlStatus.resetMultiControlInfo(view, cache, page);
    }

    public String getMultiContrlInfo(IPageCache cache) {
        return ControlStatus.getMultiContrlInfo(cache);
    }

    /** Lets the user download an exported file: registered for the form's permission item, then sent to the client. */
    public void downloadFile(String url, String formId, String permItemId) {
        DownFileUtil.authorizedDownLoadFileUrl(url, getModelId(), getBizAppId(), formId, permItemId);
        getView().download(url);
    }
}
