/*
 * Lets OlapDataQueryParams and RelationDataQueryParams be handled alike by exposing their shared
 * EmrDataQueryParams.
 */
package kd.epm.emr.business.analysis.base;

import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;

/** The query parameters of one kind of business model (multi-dimension or relation). */
public interface IParamInfo {
    EmrDataQueryParams getQuery();
}
