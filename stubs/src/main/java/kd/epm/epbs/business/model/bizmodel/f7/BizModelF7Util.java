// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): opens the business model selector.
package kd.epm.epbs.business.model.bizmodel.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The selector (form epbs_bizmodelf7) gets the parameter in custom param "f7Parameter" and returns a list of BizModelF7SelectVO. */
public class BizModelF7Util {
    public static void openF7(IFormView view, CloseCallBack callBack, BizModelF7Parameter param) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("epbs_bizmodelf7");
        sp.setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(param));
        sp.setCloseCallBack(callBack);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(sp);
    }
}
