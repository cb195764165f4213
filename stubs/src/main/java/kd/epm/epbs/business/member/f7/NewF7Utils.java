// Stand-in for the maker's base-service module (kd.epm.epbs.business.member.f7): opens the member F7 (single) and F8 (multi) selectors.
package kd.epm.epbs.business.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The selector form gets the parameter serialized in custom param "f7Parameter". */
public class NewF7Utils {
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.setMultiSelect(false);
        show(view, "epbs_memberf7", param, callBack);
    }

    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.setMultiSelect(true);
        show(view, "epbs_memberf8", param, callBack);
    }

    public static void openF8Float(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.setMultiSelect(true);
        show(view, "epbs_memberf8float", param, callBack);
    }

    /** Hands the parameter to the F7 the host is about to open for this field; its list shows the members the parameter lets through. */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param) {
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) evt.getFormShowParameter()).setBillFormId(param.getMemberEntity());
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(param.listFilter().toFilter());
        }
        evt.getFormShowParameter().setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(param));
        evt.getFormShowParameter().setCustomParam("model", param.getModelId());
        evt.getFormShowParameter().setCustomParam("dimension", param.getDimensionId());
    }

    static void show(IFormView view, String formId, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(formId);
        sp.setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(param));
        sp.setCustomParam("model", param.getModelId());
        sp.setCustomParam("dimension", param.getDimensionId());
        sp.setCloseCallBack(callBack);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(sp);
    }
}
