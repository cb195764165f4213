/*
 * A serializable holder of a single ModelExtendInfo, the modelId and emrBizModel pair, with no
 * item list. It is either built empty and set later or built with its value.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendF7Finish implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendInfo modelDisplayInfoEx;

    public ModelExtendF7Finish() {
    }

    public ModelExtendF7Finish(ModelExtendInfo modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

    public ModelExtendInfo getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelExtendInfo modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }
}
