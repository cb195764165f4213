/*
 * Pairs the model's ModelExtendInfo with a list of ModelExtendF7ItemInput entries, so both travel
 * together through Java serialization.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelExtendF7Input implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendInfo modelDisplayInfoEx;
    /**
     * Starts as an empty list, so a default-built input has no items rather than null. The
     * two-argument constructor and the setter keep the caller's list itself, so null can still
     * replace it.
     */
    private List<ModelExtendF7ItemInput> f7Items = new ArrayList<>();

    public ModelExtendF7Input() {
    }

    public ModelExtendF7Input(ModelExtendInfo modelDisplayInfoEx, List<ModelExtendF7ItemInput> f7Items) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
        this.f7Items = f7Items;
    }

    public ModelExtendInfo getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelExtendInfo modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

    public List<ModelExtendF7ItemInput> getF7Items() {
        return f7Items;
    }

    public void setF7Items(List<ModelExtendF7ItemInput> f7Items) {
        this.f7Items = f7Items;
    }
}
