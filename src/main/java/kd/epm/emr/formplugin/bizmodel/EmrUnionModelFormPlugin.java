/*
 * Designer page for an EMR union model, built on the integrated model designer. Before opening it
 * fills in the missing modelId and domainId custom parameters from the union emr_bizmodel row
 * linked to the "datamodel" parameter, and cancels the opening if that row does not exist. After
 * data is created it caches the business model id, applies the enable state to the view, and
 * caches a serialized filter of preset data models for this model and domain under
 * "customQfilter". It also supplies EMR operation listeners and drops the deploy listener from the
 * inherited defaults.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.bizmodel.unionmodel.EmrIntegratedModelSaveOpListener;
import kd.epm.emr.formplugin.bizmodel.unionmodel.EmrItemClickOpListener;
import kd.epm.emr.formplugin.bizmodel.unionmodel.IntegratedModelDisableOpListener;
import kd.epm.emr.formplugin.bizmodel.unionmodel.IntegratedModelEnableOpListener;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.formplugin.integratedmode.IntegratedModeDesignPlugin;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelDeployOpListener;

/**
 * 联合模型集成设计插件类
 */
public class EmrUnionModelFormPlugin extends IntegratedModeDesignPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);

        // Either parameter missing triggers the lookup, and both are then overwritten from the
        // same row.
        if(e.getFormShowParameter().getCustomParam("modelId")==null || e.getFormShowParameter().getCustomParam("domainId")==null)
        {
            QFilter[] qFilters = new QFilter("unionmodelid", QCP.equals, D.l(e.getFormShowParameter().getCustomParam("datamodel")))
                    .and("isunion", QCP.equals, true)
                    .toArray();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_bizmodel", "id,model_id,businessdomainid_id", qFilters);
            if (dynamicObject!=null){
                // 设置业务模型id
                e.getFormShowParameter().setCustomParam("modelId",dynamicObject.getString("model_id"));

                // 设置业务域id
                e.getFormShowParameter().setCustomParam("domainId",dynamicObject.getString("businessdomainid_id"));
            }
            else {
                // Opening is cancelled with a message when the linked union business model is not
                // found.
                e.setCancelMessage(ResManager.loadKDString("未找到相关数据模型，可能已删除！", "EmrUnionModelFormPlugin_1", "epm-emr-formplugin", new Object[0]));
                e.setCancel(true);
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // This repeats the preOpenForm lookup, this time also reading the enable flag.
        QFilter[] qFilters = new QFilter("unionmodelid", QCP.equals, IDUtils.toLong2(formShowParameter.getCustomParam("datamodel")))
                .and("isunion", QCP.equals, true)
                .toArray();

        DynamicObject dynamicObject =QueryServiceHelper.queryOne("emr_bizmodel", "id,model_id,businessdomainid_id,enable", qFilters);
        if (dynamicObject!=null){
            // Stored as a string under "emrBizModelId" in the page cache, for use by later
            // requests of this page.
            this.getPageCache().put("emrBizModelId",dynamicObject.getString("id") );

            //设置停用启用
            IntegratedModelEnableOpListener.setViewForm(this.getView(), dynamicObject.getBoolean("enable"));

        }
        // The custom filter is built whether or not the business model row was found.
        initCustomFilter();
    }


    protected Long getModelId(){
        return  IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    protected Long getDomainId(){
        return  IDUtils.toLong(getView().getFormShowParameter().getCustomParam("domainId"));
    }

    /**
     * Preset data models are matched by a prefix on bizext. For example, model 100 and domain 200
     * give the pattern "100,200,%", which matches any bizext starting with "100,200,". Duplicate
     * data model ids are removed before the IN filter is built.
     */
    protected void initCustomFilter(){
        Long modelId = this.getModelId();
        Long domainId = this.getDomainId();
        QFilter qFilter = new QFilter("mainmodel.appid", QCP.equals, AppTypeEnum.EMR.getAppNum());
        qFilter.and(new QFilter("mainmodel.bizext", QCP.like, modelId+","+domainId+",%"));

        List<Long> dmIds = QueryServiceHelper.query("epdm_dm_preset","datamodel_id", qFilter.toArray()).stream()
                .map(e -> e.getLong("datamodel_id")).distinct().collect(Collectors.toList());
        // The filter is serialized so it can be kept as a string in the page cache.
        String qf = new QFilter("id", QCP.in, dmIds).toSerializedString();

        this.getPageCache().put("customQfilter", qf);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if("disable".equals(itemKey)) {

        }

    }

    /**
     * 获取集成模型的操作监听器
     */

    public List<IIntegratedModelOpListener> getOpListeners(AbstractFormPlugin host) {
        ArrayList<IIntegratedModelOpListener> list = new ArrayList<>(2);
        list.add(new EmrIntegratedModelSaveOpListener());
        list.add(new IntegratedModelEnableOpListener());
        list.add(new IntegratedModelDisableOpListener());
        list.add(new EmrItemClickOpListener());
        return list;
    }


    /**
     * 获取集成模型的默认监听器，不含发布监听器
     */
    @Override
    public List<IIntegratedModelOpListener> getDefaultOpListeners() {
        // Any deploy listener is removed from the list returned by the parent, so the defaults
        // offer no deploy handling for union models.
        List<IIntegratedModelOpListener> defaultOpListeners = super.getDefaultOpListeners();
        defaultOpListeners.removeIf(e -> e instanceof IntegratedModelDeployOpListener);
        return defaultOpListeners;
    }

    /**
     * Returns true unconditionally, with no condition checked.
     */
    public boolean showExtColumns(){
        return true;
    }
}
