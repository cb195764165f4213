// Stand-in for the maker's base-service module (kd.epm.epbs.common): the show parameter of a list F7 over an entity.
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class BosListF7Utils {

    public static ListShowParameter createListShowParameter(String billFormId, CloseCallBack callBack) {
        return createListShowParameter(billFormId, false, callBack);
    }

    /** A modal lookup list of the entity; multi lets several rows be picked. */
    public static ListShowParameter createListShowParameter(String billFormId, boolean multi, CloseCallBack callBack) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(multi);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        return p;
    }
}
