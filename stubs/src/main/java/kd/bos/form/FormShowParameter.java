// Stand-in for the host platform (kd.bos): the parameters a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements java.io.Serializable {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private boolean showTitle = true;
    private boolean sendToClient = true;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isSendToClient() {
        return sendToClient;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    /** Binds one more plug-in class to the form for this opening. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    /** Opens the form with this metadata: its form id and plug-ins. */
    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
        if (formConfig != null && formId == null) {
            formId = formConfig.getFormId();
        }
    }

    /** A parameter from a map: formId (and appId, caption) taken out, the rest as custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String v = e.getValue() == null ? null : String.valueOf(e.getValue());
            if ("formId".equals(e.getKey())) {
                p.setFormId(v);
            } else if ("appId".equals(e.getKey())) {
                p.setAppId(v);
            } else if ("caption".equals(e.getKey())) {
                p.setCaption(v);
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        // The host sends custom parameters as JSON: a list arrives at the form as a JSONArray.
        if (value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray)) {
            value = new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<Object>((java.util.Collection<?>) value));
        }
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params == null ? new HashMap<>() : params);
    }

    /** What standin.Host prints for a form opened with this parameter. */
    public Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        m.put("showType", String.valueOf(openStyle.getShowType()));
        if (openStyle.getTargetKey() != null) {
            m.put("targetKey", openStyle.getTargetKey());
        }
        if (caption != null) {
            m.put("caption", caption);
        }
        m.put("status", String.valueOf(status));
        if (closeCallBack != null) {
            m.put("callBack", closeCallBack.getActionId());
        }
        m.put("params", customParams);
        return m;
    }
}
