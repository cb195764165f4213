// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a business (data) model.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class BizDataModelFormPlugin extends AbstractBaseFormPlugin {

    public static final String PKID = "pkid";
    private static final String DIMLIST = "dimlist";
    private static final String FIELD_ID = "fieldid";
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
        loadDims(dynamicObject.getPkValue());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        loadDims(getModel().getDataEntity().getPkValue());
    }

    /** The model's stored fields (dimensions and metrics) are the rows of entry dimlist, each keeping its stored id. */
    private void loadDims(Object bizModelId) {
        DynamicObjectCollection dims = getModel().getEntryEntity(DIMLIST);
        dims.clear();
        for (DynamicObject field : BusinessDataServiceHelper.load(getFieldEntity(), "*",
                new QFilter[] {new QFilter("bizmodel", "=", bizModelId)}, "dseq")) {
            DynamicObject row = dims.addNew();
            copy(field, row);
            row.set(FIELD_ID, field.getPkValue());
        }
    }

    private String getFieldEntity() {
        return getMetaDataEntity(getView(), "epbs_relationmodelentity");
    }

    /** The model's fields as the rows of dimlist give them: each stored field updated, a new row a new field. */
    private List<DynamicObject> buildDimRefs() {
        List<DynamicObject> refs = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(DIMLIST)) {
            Object id = row.getDataEntityType().getProperties().containsKey(FIELD_ID) ? row.get(FIELD_ID) : null;
            DynamicObject field = id == null ? null : BusinessDataServiceHelper.loadSingle(id, getFieldEntity());
            field = field != null ? field : BusinessDataServiceHelper.newDynamicObject(getFieldEntity());
            copy(row, field);
            refs.add(field);
        }
        return refs;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !FIELD_ID.equals(p.getName()) && from.get(p.getName()) != null) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    /** The action saving the business model with its fields. */
    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject domain, List<DynamicObject> dimRefList) {
        return new AbstractBizModelAction(getView(), modelId, domain, dimRefList.toArray(new DynamicObject[0])) {
        };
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
        if (id == 0L && getFormCustomParam("modeltype") != null) {
            // a new model is of the type its opener asked for ("2": a relation model from add_relation)
            bizModel.set("type", getFormCustomParam("modeltype"));
        }
        return bizModel;
    }

    /** Stores the business model and keeps its id on the form. */
    public boolean save(boolean showSuccessMsg) {
        DynamicObject bizModel = buildBizModel();
        EpbsOperationResult<Object> result = getBizModelAction(getModelId(), bizModel, buildDimRefs()).doAction();
        if (!result.isSuccess()) {
            getView().showErrorNotification(result.getMessage());
            return false;
        }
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
