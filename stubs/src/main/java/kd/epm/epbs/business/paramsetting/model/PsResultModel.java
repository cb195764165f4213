// Stand-in for the maker's base-service module (kd.epm.epbs.business.paramsetting.model): what a parameter form returns.
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.List;

public class PsResultModel implements Serializable {
    private final Object value;
    private final boolean needRestart;
    private final List<String> labels;

    public PsResultModel(Object value, boolean needRestart, List<String> labels) {
        this.value = value;
        this.needRestart = needRestart;
        this.labels = labels;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNeedRestart() {
        return needRestart;
    }

    public List<String> getLabels() {
        return labels;
    }
}
