// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.memberf7): opens the older member selectors.
package kd.epm.epbs.business.model.memberf7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class MemberF7Utils {
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        show(view, "epbs_memberf7", param, callBack);
    }

    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.setMultiSelect(true);
        show(view, "epbs_memberf8", param, callBack);
    }

    public static void openF8Mapping(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.setMultiSelect(true);
        show(view, "epbs_memberf8mapping", param, callBack);
    }

    private static void show(IFormView view, String formId, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(formId);
        sp.setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(param));
        sp.setCloseCallBack(callBack);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(sp);
    }
}
