package kd.epm.emr.business.serviceHelper.model;

import kd.epm.epbs.business.mservice.BizDataModelRequest;

/** A data query on a business model of this app. */
public class EmrModelRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    public EmrModelRequest(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
    }
}
