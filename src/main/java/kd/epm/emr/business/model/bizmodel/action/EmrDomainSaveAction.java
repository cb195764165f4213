/*
 * Adds nothing to AbstractBizModelAction: the constructor hands the view, the model id, the domain
 * and its dimension references to it.
 */
package kd.epm.emr.business.model.bizmodel.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;

/** Saves a business model domain of this app with its dimension references. */
public class EmrDomainSaveAction extends AbstractBizModelAction {

    public EmrDomainSaveAction(IFormView view, long modelId, DynamicObject domain, DynamicObject[] dimRefs) {
        super(view, modelId, domain, dimRefs);
    }
}
