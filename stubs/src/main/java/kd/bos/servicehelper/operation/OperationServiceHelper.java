// Stand-in for the host platform (kd.bos): runs a list operation on stored rows: delete, enable, disable, audit, unaudit.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult r = new OperationResult();
        r.setBillCount(pks.length);
        if ("delete".equals(operationKey)) {
            for (Object pk : pks) {
                if (Store.get().delete(entity, Arrays.asList(pk)) > 0) {
                    r.getSuccessPkIds().add(pk);
                } else {
                    r.addErrorInfo(new OperateErrorInfo(pk, operationKey, "data not found: " + pk, "Error"));
                }
            }
            return r;
        }
        if ("donothing".equals(operationKey)) {
            // an operation whose work is all in the plug-ins
            r.setSuccess(true);
            return r;
        }
        String field;
        String value;
        switch (operationKey) {
            case "enable":
            case "disable":
            case "unable":
                // a bill with a bill status is enabled by status B (disabled: A), other entities by their enable flag ("unable": disable)
                boolean bill = Store.get().type(entity).getProperty("billstatus") != null
                        || Store.get().rows(entity).stream().anyMatch(row -> row.getDataEntityType().getProperty("billstatus") != null);
                field = bill ? "billstatus" : "enable";
                value = "enable".equals(operationKey) ? (bill ? "B" : "1") : (bill ? "A" : "0");
                break;
            case "audit":
            case "unaudit":
            case "submit":
                field = "status";
                value = "audit".equals(operationKey) ? "C" : "submit".equals(operationKey) ? "B" : "A";
                break;
            default:
                r.setSuccess(false);
                r.setMessage("unsupported operation: " + operationKey);
                return r;
        }
        for (Object pk : pks) {
            DynamicObject row = Store.get().row(entity, pk);
            if (row == null) {
                r.addErrorInfo(new OperateErrorInfo(pk, operationKey, "data not found: " + pk, "Error"));
                continue;
            }
            DynamicObject copy = Store.get().copy(row, Store.get().type(entity));
            copy.set(field, value);
            Store.get().save(copy);
            r.getSuccessPkIds().add(pk);
        }
        return r;
    }
}
