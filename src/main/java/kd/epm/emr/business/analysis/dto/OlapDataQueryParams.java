/*
 * Multi-dimension query parameters: the shared EmrDataQueryParams plus a measures string and the
 * dimension keys. The export task recognizes this type, runs the multi-dimension query for it and
 * then changes the display text of the result.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.analysis.base.IParamInfo;

public class OlapDataQueryParams implements IParamInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private EmrDataQueryParams query;
    private String measures;
    /**
     * Starts empty with the no-arg constructor; the three-argument constructor stores the caller's
     * list itself, so later changes to that list show here.
     */
    private List<String> dimensionKey = new ArrayList<>();

    public OlapDataQueryParams() {
    }

    public OlapDataQueryParams(EmrDataQueryParams query, String measures, List<String> dimensionKey) {
        this.query = query;
        this.measures = measures;
        this.dimensionKey = dimensionKey;
    }

    public EmrDataQueryParams getQuery() {
        return query;
    }

    public void setQuery(EmrDataQueryParams query) {
        this.query = query;
    }

    public String getMeasures() {
        return measures;
    }

    public void setMeasures(String measures) {
        this.measures = measures;
    }

    public List<String> getDimensionKey() {
        return dimensionKey;
    }

    public void setDimensionKey(List<String> dimensionKey) {
        this.dimensionKey = dimensionKey;
    }
}
