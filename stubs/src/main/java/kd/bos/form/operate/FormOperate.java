// Stand-in for the host platform (kd.bos): form operation of the in-memory form runtime.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A data operation: save (and submit, but on a list) stores the view's data entity (a new one with its creator and create time, a tree
 * base entity's row with its long number), close closes the view, refresh reloads it (a list page: its list); any other type (and a
 * page's submit: of a new row after its save, of a stored row before it, so a submit its status refuses writes nothing) runs on the
 * selected rows (a list) or the shown row through the host's operation service, and the shown row's data takes the status it stored.
 */
public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    @Override
    public OperationResult invokeOperation() {
        String t = type == null ? operateKey : type;
        if ("close".equals(t)) {
            view.close();
            return success();
        }
        DynamicObject data = view.getModel().getDataEntity();
        // on a list page submit, like the other bill operations, acts on the selected bills
        boolean onList = view instanceof kd.bos.list.IListView;
        // a page's submit of a stored row: as the host, its status is checked before anything is written; saved after the submit
        boolean submitFirst = "submit".equals(t) && !onList && standin.Store.get().row(view.getEntityId(), data.getPkValue()) != null;
        if ("save".equals(t) || "submit".equals(t) && !onList && !submitFirst) {
            save(data);
            if ("save".equals(t)) {
                OperationResult r = success();
                r.getSuccessPkIds().add(data.getPkValue());
                return r;
            }
            // a page's submit, once saved, submits its row as below
        }
        if ("refresh".equals(t) && onList) {
            listOf(view).refresh();
            return success();
        }
        if ("refresh".equals(t)) {
            Object pk = data == null ? null : data.getPkValue();
            if (pk != null && !"0".equals(String.valueOf(pk))) {
                view.getModel().load(pk);
            }
            return success();
        }
        kd.bos.list.BillList list = "new".equals(t) || "modify".equals(t) ? listOf(view) : null;
        if (list != null) {
            // a list's new and modify open its bill form: a new bill, or the selected row
            Object pk = "new".equals(t) ? null : listSelectedData.isEmpty() ? list.getFocusRowPkId() : listSelectedData.get(0).getPrimaryKeyValue();
            if ("modify".equals(t) && pk == null) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                return r;
            }
            list.showBill(pk, "new".equals(t) ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
            return success();
        }
        Object[] pks = listSelectedData.isEmpty() ? new Object[] {data.getPkValue()} : listSelectedData.getPrimaryKeyValues();
        // on a list page the selected rows are of the entity the list shows
        list = listSelectedData.isEmpty() ? null : listOf(view);
        OperationResult r = OperationServiceHelper.executeOperate(t, list != null ? list.getEntityType().getName() : view.getEntityId(), pks, getOption());
        if (onList && !r.getSuccessPkIds().isEmpty()) {
            // the list shows the rows as the operation left them
            listOf(view).refresh();
        }
        DynamicObject row = list == null && !r.getSuccessPkIds().isEmpty() ? standin.Store.get().row(view.getEntityId(), pks[0]) : null;
        for (String f : row == null ? new String[0] : new String[] {"billstatus", "enable", "status"}) {
            // a page's own row: its data takes the status or enable flag the operation stored, so a later save keeps it
            if (data.getDataEntityType().getProperty(f) != null && row.getDataEntityType().getProperty(f) != null
                    && !String.valueOf(row.get(f)).equals(String.valueOf(data.get(f)))) {
                data.set(f, row.get(f));
                standin.Trace.add("value", "form", view.getEntityId(), "field", f, "row", null, "value", standin.Trace.show(row.get(f)));
            }
        }
        if (submitFirst && r.isSuccess()) {
            save(data);
        }
        return r;
    }

    /** Stores the view's data entity. */
    private void save(DynamicObject data) {
        Object pk = data.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk))) {
            // as the host's creator and create-time fields, a new row gets the user and the time of its first save
            for (String f : new String[] {"creator", "createtime"}) {
                if (data.getDataEntityType().getProperty(f) != null && data.get(f) == null) {
                    data.set(f, "creator".equals(f) ? (Object) kd.bos.context.RequestContext.get().getCurrUserId() : new java.util.Date());
                }
            }
        }
        String sep = standin.Layouts.treeSeparator(view.getFormShowParameter().getFormId());
        if (sep != null) {
            // a tree base entity's row: its long number is its parent's, the separator and its own number
            DynamicObject parent = data.getDynamicObject("parent");
            parent = parent == null ? null : standin.Store.get().row(data.getDynamicObjectType().getName(), parent.getPkValue());
            data.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + sep) + data.getString("number"));
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        view.getModel().setDataChanged(false);
    }

    /** The list a list page shows (its BillList), or null for a page that shows none. */
    private static kd.bos.list.BillList listOf(kd.bos.form.IFormView view) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            for (kd.bos.form.control.Control c : ((kd.bos.mvc.form.FormView) view).getControls().values()) {
                if (c instanceof kd.bos.list.BillList) {
                    return (kd.bos.list.BillList) c;
                }
            }
        }
        return view instanceof kd.bos.list.IListView ? view.getControl("billlistap") : null;
    }
}
