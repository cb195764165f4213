// Stand-in for the maker's base-service module (kd.epm.epbs.business.importscheme.f7): opens the data model selector.
package kd.epm.epbs.business.importscheme.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class NewDataModelF7Utils {
    public static void openF7(IFormView view, Object f7Parameter, CloseCallBack callBack) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("epbs_datamodelf7");
        sp.setCustomParam("f7Parameter", ObjectSerialUtil.toByteSerialized(f7Parameter));
        sp.setCloseCallBack(callBack);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(sp);
    }
}
