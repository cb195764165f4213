/*
 * Serializable base for model extension controls, holding the ModelExtendInfo display info and an
 * F7 sign string; ModelExtendControlF7Item adds the field-specific parts. Both values are stored
 * as given, so either may be null.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendControlItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private ModelExtendInfo displayInfo;
    private String f7Sign;

    public ModelExtendControlItem() {
    }

    public ModelExtendControlItem(ModelExtendInfo displayInfo, String f7Sign) {
        this.displayInfo = displayInfo;
        this.f7Sign = f7Sign;
    }

    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public String getF7Sign() {
        return f7Sign;
    }

    public void setF7Sign(String f7Sign) {
        this.f7Sign = f7Sign;
    }
}
