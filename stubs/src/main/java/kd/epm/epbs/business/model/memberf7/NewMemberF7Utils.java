// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.memberf7): SDK member selector of a business model field.
package kd.epm.epbs.business.model.memberf7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class NewMemberF7Utils {
    public static SdkMemberF7Parameter createParmater(Long modelId, Long bizModelId, Long fieldId) {
        return new SdkMemberF7Parameter(modelId, bizModelId, fieldId);
    }

    public static void openF7(IFormView view, SdkMemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(param.isMultiSelect() ? "epbs_memberf8" : "epbs_memberf7");
        sp.setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(param));
        sp.setCustomParam("model", param.getModelId());
        sp.setCustomParam("bizmodel", param.getBizModelId());
        sp.setCustomParam("fieldId", param.getFieldId());
        sp.setCloseCallBack(callBack);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(sp);
    }
}
