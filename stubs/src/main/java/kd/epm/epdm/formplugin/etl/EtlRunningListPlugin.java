// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.etl): list of ETL runs, with retry and terminate of the selected runs.
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/** Runs are rows of epdm_etl_running_status (task, status). */
public class EtlRunningListPlugin extends kd.epm.epbs.formplugin.AbstractBaseListPlugin implements BeforeF7SelectListener {
    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    /** The model field lists only the models the user may open. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ("model".equals(e.getProperty().getName())) {
            ModelListHelper.handleModelShowParam((ListShowParameter) e.getFormShowParameter(), ModelListHelper.createModelF7Ctx(getView()));
        }
    }

    /** Selects a model the user may open when none is chosen yet. */
    protected void setDefaultModel() {
        if (getModel().getValue("model") == null) {
            getModel().setValue("model", UserQuerySelectHelper.getRandomModelId(ModelListHelper.createModelF7Ctx(getView())));
        }
    }

    /** Moves the selected runs whose status is one of from into status to; tells how many were skipped. */
    protected void act(Object[] runIds, String action, String operateName, ETLStatusEnum[] from, ETLStatusEnum to) {
        DynamicObject[] runs = BusinessDataServiceHelper.load("epdm_etl_running_status", "id,task,status,action,deployid",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(runIds))});
        int skipped = runIds.length - runs.length;
        List<DynamicObject> deploys = new ArrayList<>();
        for (DynamicObject run : runs) {
            // a run's state (R, S, F, X) is its deployment's, as the list shows it
            DynamicObject deploy = run.get("deployid") instanceof DynamicObject ? (DynamicObject) run.get("deployid") : null;
            String status = deploy != null ? deploy.getString("state") : run.getString("status");
            if (Arrays.stream(from).anyMatch(s -> s.getNumber().equals(status))) {
                if (deploy != null) {
                    deploy.set("state", to.getNumber());
                    deploys.add(deploy);
                } else {
                    run.set("status", to.getNumber());
                }
                run.set("action", action);
            } else {
                skipped++;
            }
        }
        SaveServiceHelper.save(runs);
        SaveServiceHelper.save(deploys.toArray(new DynamicObject[0]));
        if (skipped > 0) {
            getView().showTipNotification(String.format("%s: %d", operateName, skipped));
        } else {
            getView().showSuccessNotification(operateName);
        }
    }

    /** Opens the log list (form epdm_etl_log) of a deployed run: its details, or its data integration log. */
    protected void showLogListView(long deployId, String operateKey, boolean modal) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("epdm_etl_log");
        sp.setCustomParam("deployid", deployId);
        sp.setCustomParam("operate", operateKey);
        sp.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        getView().showForm(sp);
    }

    /** Stores an operation log row (epbs_oplog) per affected row. */
    protected void writeLog(String entity, String bizEntity, OpCodeInfo op, Object[] pks) {
        DynamicObject[] logs = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("epbs_oplog");
            logs[i].set("entity", entity);
            logs[i].set("bizentity", bizEntity);
            logs[i].set("operation", op.getNameString());
            logs[i].set("dataid", pks[i]);
            logs[i].set("user", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(logs);
    }
}
