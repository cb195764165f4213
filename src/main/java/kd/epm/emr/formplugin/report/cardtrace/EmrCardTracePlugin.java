/*
 * Backs a card-trace form whose custom control shows trace data for one measure. On creation, the
 * model and business-model ids passed by the caller are written into the data model. After
 * binding, init data built from the model id and the caller's params string goes to the control,
 * and the measure number and link source are kept in the page cache. Later control events are
 * routed by name to a handler. Each handler gets a query context rebuilt from those cached values,
 * and its result is pushed back to the control.
 */
package kd.epm.emr.formplugin.report.cardtrace;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.emr.business.cardtrace.CardTraceEventHandlerFactory;
import kd.epm.emr.business.cardtrace.CardTraceInitDataBuilder;
import kd.epm.emr.business.cardtrace.handler.CardTraceEventHandler;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;

public class EmrCardTracePlugin extends AbstractEmrBaseFormPlugin {

    public static final String CUSTOM_CONTROL = "custom_control";
    public static final String MEASURE_NUMBER = "measure_number";
    public static final String LINK_SOURCE = "link_source";
    public static final String BASE_CONTEXT = "base_context";
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true,
            EmrCardTracePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The ids arrive as custom show parameters and are converted with IDUtils.toLong before
        // being stored, so the model fields get numeric ids rather than the raw parameter objects.
        getModel().setValue("model", IDUtils.toLong(getView().getFormShowParameter().getCustomParam(
                "KEY_MODEL_ID")));
        getModel().setValue("bizmodel", IDUtils.toLong(getView().getFormShowParameter().getCustomParam(
                "KEY_BIZMODEL_ID")));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustomControl customControl = getCustomControl();
        // Without the custom control nothing is built or cached, so later events would find no
        // measure number or link source in the page cache.
        if (customControl != null) {
            Long modelId = getModelId();

            // 获取参数传参
            String params = (String) getView().getFormShowParameter().getCustomParam("params");
            // 参数解析
            Map<String, Object> initData = CardTraceInitDataBuilder.build(modelId, params);
            // Cached in the page cache because customEvent runs in a later request and rebuilds
            // its query context from these values; the measure number comes from the built init
            // data, not from the show parameters.
            setMeasureNumber((String) initData.get("measureNumber"));
            setLinkSource((String)getView().getFormShowParameter().getCustomParam("linkSource"));

            customControl.setData(initData);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventData = e.getEventArgs();
        // 根据事件名称选择不同的事件处理器执行不同的逻辑
        CardTraceEventHandler handler = CardTraceEventHandlerFactory.getHandler(eventName);
        // jumpToReport has no handler here and is left without a log entry; any other unknown
        // event name is only logged, and the control receives no new data.
        if (handler != null) {
            CardTraceQueryContext baseContext = getBaseContext();
            Map<String, Object> result = handler.handle(eventData, baseContext);
            getCustomControl().setData(result);
        } else if (!"jumpToReport".equals(eventName)) {
            logger.error("CardTrace--> EmrCardTracePlugin.customEvent No handler found for event: " + eventName);
        }
    }

    /**
     * 获取自定义控件
     *
     * @return {@link CustomControl}
     */
    public CustomControl getCustomControl() {
        return (CustomControl) this.getControl(CUSTOM_CONTROL);
    }

    public Long getBizModelId() {
        return IDUtils.toLong(getModel().getValue("bizmodel_id"));
    }

    /**
     * 获取指标编码
     *
     * @return 指标编码
     */
    public String getMeasureNumber() {
        return getPageCache().get(MEASURE_NUMBER);
    }

    /**
     * 设置指标编码
     */
    public void setMeasureNumber(String measureNumber) {
        getPageCache().put(MEASURE_NUMBER, measureNumber);
    }

    public String getLinkSource() {
        return getPageCache().get(LINK_SOURCE);
    }

    public void setLinkSource(String linkSource) {
        getPageCache().put(LINK_SOURCE, linkSource);
    }

    public String getMainDimNum() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entityNum");
    }


    /**
     * Rebuilt on every event from the model ids, the cached measure number and link source, and
     * the entityNum show parameter, so it reflects whatever afterBindData last stored.
     */
    public CardTraceQueryContext getBaseContext() {
        CardTraceQueryContext context =
                new CardTraceQueryContext(getModelId(), getBizModelId(), getMeasureNumber());
        context.setMainDimNum(getMainDimNum());
        context.setLinkSource(getLinkSource());
        return context;
    }


}
