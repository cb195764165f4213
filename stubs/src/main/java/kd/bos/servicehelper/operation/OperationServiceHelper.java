// Stand-in for the host platform (kd.bos): runs a list operation on stored rows: delete, enable, disable, submit, unsubmit, audit, unaudit.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceHelper {
    /**
     * Only the operation keys handled below act here and no operation plug-ins or validators run,
     * unlike the host platform, which carries out the operation as the entity's metadata defines
     * it, plug-ins included; any other key returns a failed result with an "unsupported operation"
     * message.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult r = new OperationResult();
        r.setBillCount(pks.length);
        if ("delete".equals(operationKey)) {
            for (Object pk : pks) {
                // a bill is deleted only while saved (status A): a submitted or audited one is refused, as by the host's status check
                DynamicObject row = Store.get().row(entity, pk);
                Object status = row == null || row.getDataEntityType().getProperty("billstatus") == null ? null : row.get("billstatus");
                if (status != null && !"".equals(status) && !"A".equals(String.valueOf(status))) {
                    r.addErrorInfo(new OperateErrorInfo(pk, operationKey, "delete of bill " + pk + " needs status A, not " + status, "Error"));
                } else if (Store.get().delete(entity, Arrays.asList(pk)) > 0) {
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
        String from = null;
        // a bill (an entity with a bill status) is enabled and moves through its statuses by billstatus
        boolean bill = Store.get().type(entity).getProperty("billstatus") != null
                || Store.get().rows(entity).stream().anyMatch(row -> row.getDataEntityType().getProperty("billstatus") != null);
        switch (operationKey) {
            case "enable":
            case "disable":
            case "unable":
                // a bill is enabled by status B (disabled: A), other entities by their enable flag ("unable": disable)
                field = bill ? "billstatus" : "enable";
                value = "enable".equals(operationKey) ? (bill ? "B" : "1") : (bill ? "A" : "0");
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // saved A -> submit -> B -> audit -> C; unsubmit (from B) and unaudit (from C) go back to A; a bill takes
                // each only from the status it leaves
                field = bill ? "billstatus" : "status";
                value = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "A";
                from = !bill ? null : "submit".equals(operationKey) ? "A" : "unaudit".equals(operationKey) ? "C" : "B";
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
            Object status = row.getDataEntityType().getProperty(field) == null ? null : row.get(field);
            String now = status == null || "".equals(status) ? "A" : String.valueOf(status);
            if (from != null && !from.equals(now)) {
                r.addErrorInfo(new OperateErrorInfo(pk, operationKey, operationKey + " of bill " + pk + " needs status " + from + ", not " + now, "Error"));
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
