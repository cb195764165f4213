/*
 * Names the target model of a transfer import; the id is fixed at construction and is stamped onto
 * every row the import handler adds.
 */
package kd.epm.emr.business.model.transfer.context;

import java.io.Serializable;

/** A model transfer import of this app: the model imported into. */
public class EmrModelImportContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long tarModelId;

    public EmrModelImportContext(long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public long getTarModelId() {
        return tarModelId;
    }
}
