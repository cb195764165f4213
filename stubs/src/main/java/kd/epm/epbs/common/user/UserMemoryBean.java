// Stand-in for the maker's base-service module (kd.epm.epbs.common): the values a user last chose on a page.
package kd.epm.epbs.common.user;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

public class UserMemoryBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private final UserMemoryProp prop;
    private Long modelId = 0L;
    private JSONObject json = new JSONObject();

    public UserMemoryBean(UserMemoryProp prop) {
        this.prop = prop;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId == null ? 0L : modelId;
    }

    /** The keys of the remembered values. */
    public java.util.Set<String> keys() {
        return json.keySet();
    }

    public Object get(String key) {
        return json.get(key);
    }

    /** The remembered object under the key; null when none is kept. */
    public JSONObject getSrcJson(String key) {
        return json.getJSONObject(key);
    }

    public void replaceJson(String key, JSONObject value) {
        json.put(key, value);
    }

    public void putLinkValue(String key, Object value) {
        json.put(key, value);
    }

    /** Keeps the value and which key it is linked to. */
    public void putLinkValue(String key, Object value, String link) {
        json.put(key, value);
        json.put(key + "_link", link);
    }

    void setJson(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }
}
