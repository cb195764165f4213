// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.funcPerm): function permission of a button.
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

public class FuncPermItemService {
    /** Whether the user holds the button's permission item on the view's form (stored epbs_funcperm row). */
    public boolean check(IFormView view, String permItem, Long modelId) {
        return ModelPermHelper.checkPermission(modelId, view.getFormShowParameter().getAppId(), view.getEntityId(), permItem);
    }
}
