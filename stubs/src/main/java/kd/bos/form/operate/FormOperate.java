// Stand-in for the host platform (kd.bos): form operation of the in-memory form runtime.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A data operation: save stores the view's data entity, close closes the view, refresh reloads it;
 * any other type runs on the selected rows (a list) or the shown row through the host's operation service.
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
        if ("save".equals(t) || "submit".equals(t)) {
            SaveServiceHelper.save(new DynamicObject[] {data});
            OperationResult r = success();
            r.getSuccessPkIds().add(data.getPkValue());
            view.getModel().setDataChanged(false);
            return r;
        }
        if ("refresh".equals(t)) {
            Object pk = data == null ? null : data.getPkValue();
            if (pk != null && !"0".equals(String.valueOf(pk))) {
                view.getModel().load(pk);
            }
            return success();
        }
        Object[] pks = listSelectedData.isEmpty() ? new Object[] {data.getPkValue()} : listSelectedData.getPrimaryKeyValues();
        return OperationServiceHelper.executeOperate(t, view.getEntityId(), pks, getOption());
    }
}
