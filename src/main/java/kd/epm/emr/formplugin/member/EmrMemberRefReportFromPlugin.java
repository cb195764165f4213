/*
 * Provides the member selector parameters for the referenced-report form: it scopes the selector
 * to the current model and to the dimension chosen on the form, and it names the dimension manager
 * form for permission checks.
 */
package kd.epm.emr.formplugin.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.epbs.formplugin.model.member.MemberRefReportFormPlugin;

public class EmrMemberRefReportFromPlugin extends MemberRefReportFormPlugin {

    @Override
    protected EmrMemberF7Parameter getMemberF7Parameter() {
        DynamicObject refDimension = (DynamicObject)this.getModel().getValue("dimension");
        // With no dimension chosen there is no dimension id to scope the selector, so a business
        // exception asks the user to pick one.
        if (refDimension == null) {
            throw new KDBizException(ResManager.loadKDString("请选择维度。", "EmrPropertyDefinedFormPlugin_0", "epm-emr-formplugin", new Object[0]));
        } else {
            return new EmrMemberF7Parameter(Long.valueOf(getModelId()), Long.valueOf(refDimension.getLong("id")));
        }
    }

    protected String getModelPermForm() {
        return "emr_dimension_manager";
    }
}
