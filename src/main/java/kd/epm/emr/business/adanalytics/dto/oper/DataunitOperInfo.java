/*
 * Operation info for changing the data unit, holding one int unit that defaults to 0.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;

public class DataunitOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private int unit;

    public DataunitOperInfo() {
    }

    public DataunitOperInfo(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
