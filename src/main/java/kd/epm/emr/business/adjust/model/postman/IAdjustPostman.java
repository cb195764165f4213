package kd.epm.emr.business.adjust.model.postman;

import java.io.Serializable;

/** What an adjustment page is opened with (carried serialized in its "postman" parameter). */
public interface IAdjustPostman extends Serializable {
    Long getModelId();

    Long getBizModelId();
}
