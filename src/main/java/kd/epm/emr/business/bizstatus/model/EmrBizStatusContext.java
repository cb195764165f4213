/*
 * Besides its fixed inputs, the context carries free-form parameters by key. One example is
 * BizStatusService.BIZ_MODEL_ID, which narrows a lock check to one business model.
 */
package kd.epm.emr.business.bizstatus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a status query asks about: the model, the status codes to check and the dimension members of the data. */
public class EmrBizStatusContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final List<Integer> statusCodes = new ArrayList<>();
    /**
     * Keeps insertion order, so the caller's order decides both the result key built from toString
     * and the order of member names in the lock tips.
     */
    private final Map<String, String> dimMembers = new LinkedHashMap<>();
    private final Map<String, Object> params = new HashMap<>();

    public EmrBizStatusContext(long modelId, List<Integer> statusCodes, Map<String, String> dimMembers) {
        this.modelId = modelId;
        // The given collections are copied into the context's own; null gives an empty one. The
        // getters return these live collections, so changes made through them alter the context.
        if (statusCodes != null) {
            this.statusCodes.addAll(statusCodes);
        }
        if (dimMembers != null) {
            this.dimMembers.putAll(dimMembers);
        }
    }

    public long getModelId() { return modelId; }
    public List<Integer> getStatusCodes() { return statusCodes; }
    public Map<String, String> getDimMembers() { return dimMembers; }
    public void put(String key, Object value) { params.put(key, value); }
    public Object get(String key) { return params.get(key); }
}
