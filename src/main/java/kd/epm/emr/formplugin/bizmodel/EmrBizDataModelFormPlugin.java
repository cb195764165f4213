/*
 * Extends the base data-model edit form with a model-set field "dmcatalog", parameter-driven
 * defaults and visibility, a dimension-count limit on save, and a button that opens a data query
 * report. The catalog value gets in four ways: a merged-model custom parameter on create, the F7
 * picker result in closedCallBack, setBaseInfo, and the user. buildBizModel then copies it onto
 * the saved object. beforeDoOperation refuses save when it is empty. save checks the dimension
 * limit before calling the parent save, and itemClick opens the query for the current model and
 * record.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.model.bizmodel.action.EmrBizModelModelSaveAction;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.model.bizmodel.BizDataModelFormPlugin;
import kd.epm.epdm.formplugin.datamodel.CatalogF7SelectListener;

/**
 * 数据模型编辑
 */
public class EmrBizDataModelFormPlugin extends BizDataModelFormPlugin {

    @Override
    public void initData() {
        super.initData();
        setVisibale();
    }

   /**
    * Shows the data-query button only for a stored record (id above zero) whose enable value is
    * "1" and whose model id is in the EMR list from getLimitedModelListByUser. The permission list
    * is read only when the first two conditions hold.
    */
   protected void setVisibale(){
            boolean flag = getId()>0 && "1".equals( D.s(this.getValue("enable")));
            if(flag){
                flag = ModelPermHelper.getLimitedModelListByUser(new AppTypeEnum[]{AppTypeEnum.EMR}).contains(getModelId());
            }
            this.getView().setVisible(flag, "btn_dataquery");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is built with the DataEntity resource-type number and is attached only if
        // the form has a "dmcatalog" control.
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this,ResourceTypeEnum.DataEntity.getNumber());
        BasedataEdit catalogF7 = (BasedataEdit) getView().getControl("dmcatalog");
        if(catalogF7 != null){
            catalogF7.addBeforeF7SelectListener(listener);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Objects.equals treats a missing parameter (null) as false, so only an explicit true
        // takes the merged-model path.
        Boolean isUnionModel = (Boolean) this.getFormCustomParam("isUnionModel");
        if(Objects.equals(isUnionModel,true)){
            // 从合并表过来的，模型集取合并模型信息中的模型集
            UnionModelBean unionModelBean = (UnionModelBean)ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("unionModelBean"));
            if(unionModelBean !=null) {
                this.getModel().setValue("dmcatalog", unionModelBean.getDmCatalogId());
            }
        }


        //设置扩展多维模型默认取值
        if(0==this.getModel().getDataEntity().getLong("pkid") && this.getModel().getDataEntity().getBoolean("isextmulti")){
            this.getModel().setValue("storagedbtype", ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_EXTMODEL_USE_MDDX.getNumber()) ? DataSourceTypeEnum.MDDX.getNumber() : DataSourceTypeEnum.MDD.getNumber());
        }

        // Each of these two fields is shown or hidden by its own system parameter, read with 0L as
        // the first argument.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_SHOW_EDAH.getNumber()),"modelsource");

        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_CAN_NEW_RELATION_MODEL.getNumber()),"modeltype");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        //设置扩展多维模型默认取值
        if("isextmulti".equals(name) && this.getModel().getDataEntity().getBoolean("isextmulti")){
            this.getModel().setValue("storagedbtype", ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_EXTMODEL_USE_MDDX.getNumber()) ? DataSourceTypeEnum.MDDX.getNumber() : DataSourceTypeEnum.MDD.getNumber());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // checkCatalog receives the returned map before the null check, so it also gets null when
        // nothing came back. Only a non-null map writes its "id" into the catalog.
        if("catalog_select".equals(actionId)){
            Map<String,String> data = (Map<String,String>)closedCallBackEvent.getReturnData();
            CatalogF7SelectListener.checkCatalog(data);

            if(data!=null) {
                this.getModel().setValue("dmcatalog",data.get("id"));
            }
        }
    }

    /**
     * Builds a new EmrBizModelService for the current model id on every call. It is final, so
     * subclasses cannot swap it.
     */
    public final BizModelService getBizModelService() {
        return new EmrBizModelService(getModelId());
    }

    @Override
    protected void setBaseInfo(DynamicObject dynamicObject) {
        // A given object supplies its own catalog. Without one, the table catalog is filled in
        // only when the field is still empty, so a value already set is kept.
        super.setBaseInfo(dynamicObject);
        if(dynamicObject!=null) {
            getModel().setValue("dmcatalog", dynamicObject.get("dmcatalog"));
        }else{
            //未指定模型集时默认成表目录
            if(this.getModel().getValue("dmcatalog")==null) {
                this.getModel().setValue("dmcatalog", BizModelErInitHelper.TABLE_CATALOG);//表目录
            }
        }
    }

    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject domain, List<DynamicObject> dimRefList) {
        // The dimension references are copied into an array for the EMR save action.
        return new EmrBizModelModelSaveAction(this.getView(), modelId, domain , dimRefList.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject buildBizModel() {
        DynamicObject dynamicObject = super.buildBizModel();

        // Adds the catalog to the object built by the parent so that it is stored with the model.
        dynamicObject.set("dmcatalog", getModel().getValue("dmcatalog"));

        return dynamicObject;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operation = formOperate.getOperateKey();
        // Both save and save-and-enable are cancelled with a tip when the catalog is empty. The
        // early return skips anything after this check.
        if("save".equals(operation) || "saveandenable".equals(operation)){
            if((getModel().getValue("dmcatalog")==null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“所属模型集”。", "EmrBizDataModelFormPlugin_1", "epm-emr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public boolean save(boolean showSuccessMsg) {
        // Only rows whose createtype is business dimension, added dimension or selected dimension
        // count toward the limit. Any other rows are ignored.
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getEntryEntity("dimlist");
        int size = (int) dynamicObjectCollection.stream().filter(o->{
            String createType = o.getString("createtype");
            return BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType) || BizModelCreateTypeEnum.ADDDMIN.getValue().equals(createType) || BizModelCreateTypeEnum.SELECTDIM.getValue().equals(createType);
        }).count();
        Long modelDimLimit = ParamSettingServiceHelper.getInt(0L, ParamEnum.MULT_MODEL_DIM_LIMIT.getNumber());
        boolean isOverLimit = false;
        // Example with a limit of 10 and 12 counted rows on the form. For a stored model, the same
        // kinds are counted in epbs_relationmodelentity for this bizmodel. If 12 or more are
        // stored, the save goes ahead, so a model already at that size may be saved again. If only
        // 11 are stored, 12 > 11 and the save fails. A record without a valid id fails whenever it
        // is over the limit.
        if(size > modelDimLimit) {
            Long id = this.getId();
            if(IDUtils.isNotNull(id)) {
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getMetaDataEntity(this.getView(), "epbs_relationmodelentity"), "id,createtype",
                        new QFilter("bizmodel", "=", id).toArray());
                long count = dynamicObjects.stream().filter(o -> {
                    String createType = o.getString("createtype");
                    return BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType) || BizModelCreateTypeEnum.ADDDMIN.getValue().equals(createType) || BizModelCreateTypeEnum.SELECTDIM.getValue().equals(createType);
                }).count();
                if(size > count) {
                    isOverLimit = true;
                }
            } else {
                isOverLimit = true;
            }
            if(isOverLimit) {
                // The message is filled with the configured limit. Throwing here stops the parent
                // save from running.
                throw new KDBizException(String.format(ResManager.loadKDString("维度个数不允许超过%s个。","EmrBizModelMuitlFormPlugin_1", "epm-emr-formplugin", new Object[0]), modelDimLimit));
            }
        }
        return super.save(showSuccessMsg);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Passes the model id and this record's id to the query as a link-query source with search
        // turned off. It opens report form emr_dataqueryanalytic_inh in a new main tab. The page
        // id joins this page id and the record id, e.g. "p1&100".
        if("btn_dataquery".equals(evt.getItemKey())){
            EmrDataQueryParams params = new EmrDataQueryParams();
            params.setModelId(getModelId());
            params.setBizModelId(this.getId());
            DataQueryParamsInput dataQueryParamsInput = new DataQueryParamsInput(params, SourceTypeEnum.LinkQuuery.getType(),null);
            dataQueryParamsInput.setSearch(false);
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("emr_dataqueryanalytic_inh");
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), this.getBizAppId());

            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.setPageId(getView().getPageId() + "&" + getId());

            FormHelper.createCustomParam(showParameter, dataQueryParamsInput);
            this.getView().showForm(showParameter);
        }

    }

}
