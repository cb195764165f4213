/*
 * Relation query parameters holding only the shared EmrDataQueryParams; the export task sends any
 * input that is not multi-dimension down this path.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import kd.epm.emr.business.analysis.base.IParamInfo;

public class RelationDataQueryParams implements IParamInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private EmrDataQueryParams query;

    public RelationDataQueryParams() {
    }

    /**
     * The query is stored as given and may be null.
     */
    public RelationDataQueryParams(EmrDataQueryParams query) {
        this.query = query;
    }

    public EmrDataQueryParams getQuery() {
        return query;
    }

    public void setQuery(EmrDataQueryParams query) {
        this.query = query;
    }
}
