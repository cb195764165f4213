// Stand-in for the maker's base-service module (kd.epm.epbs.common): a message sent to a custom (web) control: its type, data and the key it answers.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class PluginCallbackEvent<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    public String dataType;
    public T data;
    public String primaryKey;

    public PluginCallbackEvent() {
    }

    public PluginCallbackEvent(String dataType, T data) {
        this(dataType, data, null);
    }

    public PluginCallbackEvent(String dataType, T data, String primaryKey) {
        this.dataType = dataType;
        this.data = data;
        this.primaryKey = primaryKey;
    }

    public String getDataType() {
        return dataType;
    }

    public T getData() {
        return data;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
