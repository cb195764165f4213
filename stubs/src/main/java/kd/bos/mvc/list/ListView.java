// Stand-in for the host platform (kd.bos): the view of a list form: its list control is "billlistap".
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    private BillList list() {
        return getControl("billlistap");
    }

    /** A new bill form gives the list its columns anew. */
    @Override
    public void setBillFormId(String billFormId) {
        super.setBillFormId(billFormId);
        list().setBillFormId(billFormId);
    }

    /** The entity the list shows: the bill form set on the view, else the list parameter's. */
    @Override
    public String getBillFormId() {
        String own = super.getBillFormId();
        String listed = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return listed != null && own.equals(getFormShowParameter().getFormId()) ? listed : own;
    }

    @Override
    public void refresh() {
        list().refresh();
    }

    @Override
    public void clearSelection() {
        list().clearSelection();
    }
}
