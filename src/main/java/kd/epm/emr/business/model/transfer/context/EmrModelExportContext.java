/*
 * Names the source model of a transfer export; the id is fixed at construction, and the export
 * handler uses it to filter rows.
 */
package kd.epm.emr.business.model.transfer.context;

import java.io.Serializable;

/** A model transfer export of this app: the model exported. */
public class EmrModelExportContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long srcModelId;

    public EmrModelExportContext(long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public long getSrcModelId() {
        return srcModelId;
    }
}
