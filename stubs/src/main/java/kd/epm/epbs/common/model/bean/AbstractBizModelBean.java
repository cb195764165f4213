// Stand-in for the maker's base-service module (kd.epm.epbs.common): a business model and its fields.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractBizModelBean<T extends IBaseBizModelDim> extends BaseBean {

    private static final long serialVersionUID = 1L;
    protected final Map<String, T> dims = new LinkedHashMap<>();
    protected final boolean multi;
    protected final boolean extMulti;

    protected AbstractBizModelBean(Long id, String number, String name, boolean multi, boolean extMulti) {
        super(id, number, name);
        this.multi = multi;
        this.extMulti = extMulti;
    }

    /** The fields by number, in order. */
    public Map<String, T> getBizModelDimMap() {
        return dims;
    }

    public Collection<T> getBizModelDimCollection() {
        return new ArrayList<>(dims.values());
    }

    public boolean isExtMultiModel() {
        return multi && extMulti;
    }

    public String getName() {
        return name;
    }
}
