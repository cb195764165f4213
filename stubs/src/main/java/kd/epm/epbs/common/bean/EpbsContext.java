// Stand-in for the maker's base-service module (kd.epm.epbs.common): a message passed between pages.
package kd.epm.epbs.common.bean;

import java.io.Serializable;

public class EpbsContext<T> implements IContext<T>, Serializable {

    private static final long serialVersionUID = 1L;
    private String opKey;
    private T data;

    public EpbsContext() {
    }

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    @Override
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
