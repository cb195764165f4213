/*
 * Holds the member ranges of a dynamic share factor. The list starts empty, so a new object reads
 * as no range, and setDims replaces the list itself.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** The data range of a dynamic share factor: the members taken per field. */
public class ShareFactorDataRangeVO implements Serializable {
    private List<RuleScopeDim> dims = new ArrayList<>();

    public List<RuleScopeDim> getDims() {
        return dims;
    }

    public void setDims(List<RuleScopeDim> dims) {
        this.dims = dims;
    }
}
