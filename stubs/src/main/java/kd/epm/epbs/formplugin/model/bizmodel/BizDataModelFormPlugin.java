// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a business (data) model.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class BizDataModelFormPlugin extends AbstractBaseFormPlugin {

    public static final String PKID = "pkid";
    private static final String[] FIELDS = {"number", "name", "enable", "isextmulti", "storagedbtype"};

    protected String getBizModelEntity() {
        return getMetaDataEntity(getView(), "epbs_bizmodel");
    }

    /** The stored business model shown (0 for a new one). */
    public Long getId() {
        Object id = getModel().getProperty(PKID) != null ? getModel().getValue(PKID) : getFormCustomParam("pkId");
        return id == null ? 0L : Long.valueOf(id.toString());
    }

    /** The form's toolbar (toolbarap) reaches itemClick. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /** Loads the business model passed as "pkId" into the form, or prepares a new one. */
    public void initData() {
        Object pkId = getFormCustomParam("pkId");
        DynamicObject stored = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, getBizModelEntity());
        setBaseInfo(stored);
    }

    /** Copies the stored record's base fields onto the form. */
    protected void setBaseInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        setPkId(dynamicObject.getPkValue());
        for (String field : FIELDS) {
            if (getModel().getProperty(field) != null && dynamicObject.getDataEntityType().getProperty(field) != null) {
                getModel().setValue(field, dynamicObject.get(field));
            }
        }
    }

    private void setPkId(Object pk) {
        if (getModel().getProperty(PKID) != null) {
            getModel().setValue(PKID, pk);
        } else {
            getView().getFormShowParameter().setCustomParam("pkId", pk);
        }
    }

    /** The record to store, built from the form. */
    public DynamicObject buildBizModel() {
        Object saved = getModel().getDataEntity().getPkValue();
        if (getId() == 0L && saved != null && !"0".equals(String.valueOf(saved))) {
            // the form's own save stored the row already: the model is that row
            setPkId(saved);
        }
        Long id = getId();
        DynamicObject bizModel = id != 0L ? BusinessDataServiceHelper.loadSingle(id, getBizModelEntity())
                : BusinessDataServiceHelper.newDynamicObject(getBizModelEntity());
        bizModel.set("model", getModelId());
        for (String field : FIELDS) {
            if (getModel().getProperty(field) != null) {
                bizModel.set(field, getModel().getValue(field));
            }
        }
        return bizModel;
    }

    /** Stores the business model and keeps its id on the form. */
    public boolean save(boolean showSuccessMsg) {
        DynamicObject bizModel = buildBizModel();
        SaveServiceHelper.save(new DynamicObject[] {bizModel});
        setPkId(bizModel.getPkValue());
        if (showSuccessMsg) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizDataModelFormPlugin_0", "epm-epbs-formplugin"));
        }
        return true;
    }

    /** btn_addfield opens the form adding a field to the stored model, btn_relation the relation element selector. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String form = "btn_addfield".equals(evt.getItemKey()) ? "epbs_bizmodelfield"
                : "btn_relation".equals(evt.getItemKey()) ? "epbs_relationselect" : null;
        if (form == null || getId() == 0L) {
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(getMetaDataEntity(getView(), form));
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", getModelId());
        p.setCustomParam("bizmodel", getId());
        getView().showForm(p);
    }

    /** The form's save operations store the model; "saveandenable" enables it too. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("saveandenable".equals(e.getOperateKey())) {
            getModel().setValue("enable", "1");
            save(true);
        } else if ("save".equals(e.getOperateKey())) {
            save(true);
        }
    }
}
