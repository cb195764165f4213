/*
 * Operation info for running a query, carrying the saved analysis parameter that the query is
 * built from.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;

public class QueryOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private AdanalyticsSavaDto savaDto;

    public QueryOperInfo() {
    }

    /**
     * Keeps the reference given, so later changes to that parameter object show through here.
     */
    public QueryOperInfo(AdanalyticsSavaDto savaDto) {
        this.savaDto = savaDto;
    }

    public AdanalyticsSavaDto getSavaDto() {
        return savaDto;
    }

    public void setSavaDto(AdanalyticsSavaDto savaDto) {
        this.savaDto = savaDto;
    }
}
