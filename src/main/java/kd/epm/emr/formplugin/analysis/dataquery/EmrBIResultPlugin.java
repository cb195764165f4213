/*
 * Shows the pivot result of a data query and keeps it in step with the query page. When the form
 * is created, it reads the query parameters passed in as form input. It saves their model id in
 * the page cache and turns them, through DataQueryHelper.getParams, into OLAP or relational
 * parameters. Those select the multi-area or relation-area pivot helper that redraws the view.
 * Later queries arrive through receiveMessage and take the same path. Events from the front-end
 * control either push the saved pivot style scheme back to it or forward an edited pivot model to
 * the emr_dataqueryanalytics page.
 */
package kd.epm.emr.formplugin.analysis.dataquery;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.base.EmrDataQueryConstant;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.pivot.PivotStyleHelper;
import kd.epm.emr.business.analysis.pivot.base.PivotConstant;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.JsonHelper;
import kd.epm.emr.formplugin.analysis.dataquery.pivot.PivotMutilAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.pivot.PivotRelationAreaHelper;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrBIResultPlugin extends AbstractBaseFormPlugin implements DynamicPage, InetConsumerService,
        InetPluginProviderService, EmrDataQueryConstant {
    /**
     * Shared by all instances of the plugin; only receiveMessage writes to it, when an update
     * fails unexpectedly.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EmrBIResultPlugin.class);

    /**
     * Key of the custom front-end control that sendToVue writes data into; if the view has no such
     * control, the data is dropped.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * 获取查询参数
     *
     * @return 查询参数，未查询时为 null
     */
    protected EmrDataQueryParams getDataQueryParams() {
        // A null result means the form was opened without query parameters; the user then sees an
        // error notification and callers must stop.
        EmrDataQueryParams queryParams = (EmrDataQueryParams) FormHelper.getFormInputParam(this.getView(),
                EmrDataQueryParams.class, false);
        if (queryParams == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先查询。",
                    "EmrModelDataQueryAnalysisPlugin_1", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        return queryParams;
    }

    @Override
    public long getModelId() {
        // The id is kept in the page cache as text so it outlasts this request; saveModelId writes
        // it. For example, "1024" gives 1024L, and 0 is returned when nothing was ever saved.
        String modelStr = getPageCache().get("QueryResultModelId");
        if (StringUtils.isNotEmpty(modelStr)) {
            return LongUtil.toLong(modelStr);
        }
        return 0;
    }

    protected void saveModelId(long modelId) {
        getPageCache().put("QueryResultModelId", String.valueOf(modelId));
    }

    public boolean needCache() {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The empty page is set before the parameter check, so it exists even when no query was
        // passed in.
        setPage(this.getView(), new Page());
        EmrDataQueryParams query = getDataQueryParams();
        if (query == null) {
            return;
        }
        saveModelId(query.getModelId());
        // Only the two known parameter types lead to a refresh; any other result leaves the pivot
        // untouched. This first load passes true, while updates in receiveMessage pass false.
        IParamInfo input = DataQueryHelper.getParams(query);
        if (input instanceof OlapDataQueryParams) {
            PivotMutilAreaHelper.refresh(this, (OlapDataQueryParams) input, true);
        } else if (input instanceof RelationDataQueryParams) {
            PivotRelationAreaHelper.refresh(this, (RelationDataQueryParams) input, true);
        }
    }

    public void sendToVue(Object data) {
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        if (custom != null) {
            custom.setData(data);
        }
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            EmrDataQueryParams query = null;
            // Data of any other type is ignored without a notification, and an empty result is
            // still returned.
            if ((context.getData() instanceof EmrDataQueryParams)) {
                query = (EmrDataQueryParams) context.getData();
                if (query != null) {
                    saveModelId(query.getModelId());
                    // 更新ui
                    IParamInfo input = DataQueryHelper.getParams(query);
                    if (input instanceof OlapDataQueryParams) {
                        PivotMutilAreaHelper.refresh(this, (OlapDataQueryParams) input, false);
                    } else if (input instanceof RelationDataQueryParams) {
                        PivotRelationAreaHelper.refresh(this, (RelationDataQueryParams) input, false);
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("数据已更新。",
                            "EmrModelDataQueryAnalysisPlugin_24", "epm-emr-formplugin", new Object[0]));
                }
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。",
                    "WorkbenchReportSpreadArea_5", "epm-emr-formplugin", new Object[0]));
            log.error("bi receiveMessage fail", ex);
        }
        return new EpbsOperationResult();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // The four style-condition events, save, query-all, delete and modify, are all answered
        // the same way, by reloading the saved style scheme and pushing it to the front end.
        if (eventName.equals(PivotConstant.CallBackType.EVENT_PIVOT_STYLE_CONDI_SAVE.toString())) {
            getPivotSchemeSaveInfo();
        } else if (eventName.equals(PivotConstant.CallBackType.EVENT_PIVOT_STYLE_CONDI_QUERY_ALL.toString())) {
            getPivotSchemeSaveInfo();
        } else if (eventName.equals(PivotConstant.CallBackType.EVENT_PIVOT_STYLE_CONDI_DELETE.toString())) {
            getPivotSchemeSaveInfo();
        } else if (eventName.equals(PivotConstant.CallBackType.EVENT_PIVOT_STYLE_CONDI_MODIFY.toString())) {
            getPivotSchemeSaveInfo();
        } else if (eventName.equals(PivotConstant.CallBackType.EVENT_PIVOT_SAVE.toString())) {
            /**
             * 保存pivotReportModel
             */
            JSONObject input = JSONObject.parseObject(eventArgs);
            JSONObject pivotModel = JsonHelper.getJsonObject(input, "PivotModel");
            if (pivotModel != null) {
                sendMessage("emr_dataqueryanalytics",
                        new EpbsContext("PivotModel", pivotModel.toJSONString()));
            }
        }
    }

    /**
     * Unlike getDataQueryParams, this shows no error when the form input is missing; it just does
     * nothing. The scheme is looked up by the id of the query parameters.
     */
    protected void getPivotSchemeSaveInfo() {
        EmrDataQueryParams queryParams = (EmrDataQueryParams) FormHelper.getFormInputParam(this.getView(),
                EmrDataQueryParams.class, false);
        if (queryParams != null) {
            JSONObject jsonObject = PivotStyleHelper.pivotSchemeSave(queryParams.getId());
            this.sendToVue(jsonObject);
        }
    }
}
