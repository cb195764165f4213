/*
 * Keeps one paging state per area id and remembers which area is current.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The paging state of each paged area of a report, and which area is current. */
public class MultiAreaPageResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, AreaPageResult> results = new LinkedHashMap<>();
    private String curAreaId;

    public void put(AreaPageResult result) {
        // Adding a result also makes its area current; a second result for the same area replaces
        // the first.
        results.put(result.getAreaId(), result);
        curAreaId = result.getAreaId();
    }

    public void setCurAreaId(String curAreaId) {
        // Not checked against the map, so an id never put makes getCurAreaPageResult return null.
        this.curAreaId = curAreaId;
    }

    public AreaPageResult getCurAreaPageResult() {
        return curAreaId == null ? null : results.get(curAreaId);
    }
}
