/*
 * Finishes a model's setup after a successful save. When the page cache holds a non-blank
 * "type_cache", it opens a real-time ModelInitTask job for the model id. When that job's dialog
 * closes, its callback returns the id to the parent and closes the form. Otherwise it seeds
 * change-type data, adds the Process and Route default dimensions if the model lacks them, then
 * returns the saved ids and closes.
 */
package kd.epm.emr.formplugin.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.ModelInitTask;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.bd.model.ModelEditPlugin;

public class EmrModelEditPlugin extends ModelEditPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Runs only for the Save operation and only when validation passed.
        if(e.getSource() instanceof Save && issuccess){
            Long modelId = (Long)getModel().getValue("id");
            String cacheType = getPageCache().get("type_cache");
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            if (!StringUtils.isBlank(cacheType)) {
                // The job dialog has no close button, so the form stays open until the
                // "modelInitTask" callback.
                new RealTimeJobBuilder()
                        .setShowClose(false)
                        .setJobTitle(ResManager.loadKDString("体系初始化",
                                "EmrModelEditPlugin_3", "epm-emr-formplugin"))
                        .setTaskClassName(ModelInitTask.class.getName())
                        .addCustomParams("modelId", modelId)
                        .showForm(this, new CloseCallBack(this, "modelInitTask"));
            }else {
                // 初始化变动类型数据
                InvChangeTypeHelper.initInvChangeTypeData(modelId);

                //体系增加流程维度，路径维度
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

                //新保存体系数据，增加默认流程维度、路径维度
                List<DynamicObject> dynamicObjects = new ArrayList<>(10);
                // Each default dimension is checked by number on its own. If Process exists and
                // Route does not, only Route is built.
                QFilter qFilter = new QFilter("model", "=", modelId);
                if(!QueryServiceHelper.exists(this.getMetaDataEntity(this.getView(), "epbs_dimension"),
                        new QFilter[]{qFilter, new QFilter("number", "=", DefaultDimensionEnum.Process.getNumber())})){
                    dynamicObjects.add(DimensionServiceHelper.buildDimension(modelCache, DefaultDimensionEnum.Process));
                }
                if(!QueryServiceHelper.exists(this.getMetaDataEntity(this.getView(), "epbs_dimension"),
                        new QFilter[]{qFilter, new QFilter("number", "=", DefaultDimensionEnum.Route.getNumber())})){
                    dynamicObjects.add(DimensionServiceHelper.buildDimension(modelCache, DefaultDimensionEnum.Route));
                }
                // Saves only when at least one dimension was built.
                if (!dynamicObjects.isEmpty()) {
                    DimensionServiceHelper.saveData(dynamicObjects);
                }

                // This path returns the operation's successful primary keys, while the job path
                // returns the model's id field.
                getView().returnDataToParent(ids);
                getView().close();
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("modelInitTask")) {
            modelInitTaskCloseCallBack();
        }
    }

    /**
     * Protected so subclasses can change what is returned after the init job closes.
     */
    protected void modelInitTaskCloseCallBack() {
        getView().returnDataToParent(Collections.singletonList((Long) getModel().getValue("id")));
        getView().close();
    }
}
