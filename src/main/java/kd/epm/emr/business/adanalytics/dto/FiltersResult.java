package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

public class FiltersResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String condition;

    public FiltersResult() {
    }

    public FiltersResult(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
